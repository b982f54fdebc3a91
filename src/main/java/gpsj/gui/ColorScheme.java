package gpsj.gui;

/**
 * One colour scheme of the canvases, built by ColorSchemes. Colors are 0xRRGGBB integers.
 */
public final class ColorScheme {
    public int background;
    public int alert;
    public int text;
    public int lightShade;
    public int darkShade;
    public int panelBackground;
    public int fieldBackground;
    public int highlight;
    public int border;
    public int panelText;
    public int cursor;
}
