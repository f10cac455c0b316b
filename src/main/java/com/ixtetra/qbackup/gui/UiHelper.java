/*
 * Gives implementing classes shared GUI helpers: the main stylesheet and system font style for a
 * node, lookups in the GUI resource bundle with or without the implementer's key prefix, and image
 * views made from Icon images.
 */
package com.ixtetra.qbackup.gui;

import com.ixtetra.qbackup.gui.fonts.FontFamilies;
import com.ixtetra.qbackup.resources.I18n;

import javafx.scene.Parent;
import javafx.scene.image.ImageView;

public interface UiHelper {

    String getKeyPrefix();

    default void applyStyle(Parent node) {
        node.getStylesheets().add("/com/ixtetra/qbackup/gui/css/main.css");
        node.setStyle(FontFamilies.systemFontStyle);
    }

    default String translate(String key) {
        return I18n.getString(I18n.guiBundle, key);
    }

    default String translateWithPrefix(String key) {
        // The prefix is joined directly to the key, so the prefix must include its own separator,
        // as in "RestoreDialog.".
        return I18n.getString(I18n.guiBundle, getKeyPrefix() + key);
    }

    default ImageView createIcon(Icon icon) {
        return new ImageView(icon.getImage());
    }
}
