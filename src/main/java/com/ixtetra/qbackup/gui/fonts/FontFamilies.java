/*
 * Picks CSS font-family style strings for the system, Lucida and Menlo fonts once, when the class
 * loads, based on the operating system. On Mac the system family comes from a GUI resource key
 * derived from the os.version property. Other platforms leave the system and Lucida styles empty
 * and map Menlo to the generic monospace family.
 */
package com.ixtetra.qbackup.gui.fonts;

import com.ixtetra.qbackup.resources.I18n;
import com.ixtetra.qbackup.util.OperatingSystem;
import com.ixtetra.qbackup.util.Strings;

public final class FontFamilies {

   public static String systemFontStyle;
   public static String lucidaFontStyle;
   public static String menloFontStyle;

   static {
      // An empty style string leaves the JavaFX default font unchanged.
      if (OperatingSystem.isWindows()) {

         systemFontStyle = "";
         lucidaFontStyle = "";
         menloFontStyle = "-fx-font-family: 'monospace'";

      } else if (OperatingSystem.isMac()) {

         // If no key can be derived, or the lookup is blank, the system style stays empty.
         String family = detectFontFamily();
         if (Strings.isBlank(family)) {
            systemFontStyle = "";
         } else {
            systemFontStyle = String.format("-fx-font-family: '%s'", family);
         }
         lucidaFontStyle = "-fx-font-family: 'Lucida Grande'";
         menloFontStyle = "-fx-font-family: 'Menlo'";

      } else {
         systemFontStyle = "";
         lucidaFontStyle = "";
         menloFontStyle = "-fx-font-family: 'monospace'";
      }
   }

   private static String detectFontFamily() {
      String version = System.getProperty("os.version");
      String key = macFontKey(version);
      // A blank key means the version was not recognized, so the bundle is not queried.
      return Strings.isBlank(key)? null : I18n.getString(I18n.guiBundle, key);
   }

      /**
       * The result depends on the major version, plus the minor version for 10.x; anything
       * unparseable, or with fewer than two parts, gives null. Examples: "13.2" gives
       * font.family.mac.12, "11.6" gives font.family.mac.11, "10.15.7" gives
       * font.family.mac.10.15, "10.6" gives font.family.mac.10.9, and "9.1" or "11" gives null.
       */
      static String macFontKey(String version) {
         int[] tokens = parseVersion(version);
         if (tokens == null || tokens.length < 2) {
            return null;
         }
         if (tokens[0] < 10) {
            return null;
         }
         if (tokens[0] >= 12) {
            return "font.family.mac.12";
         } else if (tokens[0] == 11) {
            return "font.family.mac.11";
         } else if (tokens[1] < 9) {
            return String.format("font.family.mac.%d.9", tokens[0]);
         } else {
            return String.format("font.family.mac.%d.%d", tokens[0], tokens[1]);
         }
      }

         /**
          * Splits on dots and parses each part as an int. Any part that is not numeric, including
          * an empty part from "", makes the whole result null.
          */
         private static int[] parseVersion(String version) {
            if (version == null) { return null; }
            String[] tokens = version.split("\\.");
            int[] numbers = new int[tokens.length];
            for (int i = 0; i < tokens.length; i++) {
               try {
                  numbers[i] = Integer.valueOf(tokens[i]);
               } catch (NumberFormatException e) {
                  return null;
               }
            }
            return numbers;
         }

}
