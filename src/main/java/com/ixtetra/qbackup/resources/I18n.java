/*
 * Loads a fixed set of localized resource bundles once, at class initialization, for the default
 * locale. It also offers a lookup that logs and returns an empty string when a key is missing.
 */
package com.ixtetra.qbackup.resources;

import com.ixtetra.qbackup.util.PropertiesControl;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class I18n
{
    private I18n(){};
    
    private static final Logger log = LoggerFactory.getLogger(I18n.class);
    /**
     * Captured once, so a later change to the default locale does not affect bundles that are
     * already loaded.
     */
    private final static Locale locale = Locale.getDefault();
    private static final ResourceBundle.Control control = new PropertiesControl();
    
    /**
     * Static fields initialize in textual order, so log, locale and control must stay declared
     * above these bundles. A missing bundle makes class initialization fail.
     */
    public final static ResourceBundle enumBundle = loadBundle("Enum");
    public final static ResourceBundle guiBundle = loadBundle("Gui");
    public final static ResourceBundle messagesBundle = loadBundle("Messages");
    public final static ResourceBundle statusMessagesBundle = loadBundle("StatusMessages");
    public final static ResourceBundle validationMessagesBundle = loadBundle("ValidationMessages");
    public final static ResourceBundle validationMessagesCliBundle = loadBundle("ValidationMessagesCli");
    public final static ResourceBundle valuesBundle = loadBundle("Values");
    
    private static ResourceBundle loadBundle(String baseName)
    {
        return ResourceBundle.getBundle("com.ixtetra.qbackup.i18n." + baseName, locale, control);
    }

    public static String getString(ResourceBundle bundle, String key)
    {
        String result;

        try
        {
            result = bundle.getString(key);
        }
        catch (MissingResourceException ex)
        {
            log.error("", ex);
            result = "";
        }

        return result;
    }
}
