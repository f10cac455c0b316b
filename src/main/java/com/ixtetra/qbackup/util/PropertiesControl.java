/*
 * Replaces the default bundle loading so that only .properties files are used and their text is
 * decoded as UTF-8, allowing non-Latin messages without escapes.
 */
package com.ixtetra.qbackup.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Loads resource bundles only from .properties files, read as UTF-8.
 */
public class PropertiesControl extends ResourceBundle.Control {

    @Override
    public List<String> getFormats(String baseName) {
        // Class-based bundles are never tried.
        return FORMAT_PROPERTIES;
    }

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader,
            boolean reload) throws IOException {
        // For example, baseName "a.b.Messages" with a Japanese locale gives
        // "a/b/Messages_ja.properties".
        String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
        InputStream in = loader.getResourceAsStream(resourceName);
        if (in == null) {
            // Null tells ResourceBundle to try the next candidate locale.
            return null;
        }
        // PropertyResourceBundle reads everything in its constructor, so closing the reader
        // afterwards is fine.
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new PropertyResourceBundle(reader);
        }
    }
}
