/*
 * Builds the two fixed color sets, light and dark, each as a new ColorScheme whose fields hold
 * 0xRRGGBB integers. Each call returns a fresh object, so a caller can change one scheme without
 * affecting the other.
 */
package gpsj.gui;

public final class ColorSchemes {
    public static ColorScheme lightScheme() {
        ColorScheme scheme = new ColorScheme();
        scheme.background = 0xFFFFFF;
        scheme.alert = 0xFF0000;
        scheme.text = 0x000000;
        scheme.lightShade = 0xD0D0D0;
        scheme.darkShade = 0x919191;
        scheme.panelBackground = 0xB8B8B8;
        scheme.fieldBackground = 0xFFFFFF;
        scheme.highlight = 0x0000FF;
        scheme.border = 0xB8B8B8;
        scheme.panelText = 0x000000;
        scheme.cursor = 0x0000FF;
        return scheme;
    }

    public static ColorScheme darkScheme() {
        ColorScheme scheme = new ColorScheme();
        scheme.background = 0x000000;
        scheme.alert = 0xFF0000;
        scheme.text = 0xD0D0D0;
        scheme.lightShade = 0x919191;
        scheme.darkShade = 0x555555;
        scheme.panelBackground = 0x000000;
        scheme.fieldBackground = 0x252525;
        // 0xA2FF is 0x00A2FF; highlight and cursor share this value here, as they share 0x0000FF
        // in the light scheme.
        scheme.highlight = 0xA2FF;
        scheme.border = 0xB8B8B8;
        scheme.panelText = 0xD0D0D0;
        scheme.cursor = 0xA2FF;
        return scheme;
    }
}
