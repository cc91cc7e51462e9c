/*
 * Mutable bundle of integer layout and animation defaults, whose values come from field
 * initializers rather than a constructor.
 */
package app.progress2;

public class LayoutDefaults {

    public int headerHeight = 40;
    public int gapSmall = 5;
    public int paddingX = 20;
    public int paddingY = 20;
    public int strokeWidth = 6;
    public int animDuration = 500;
    public int iconSize = 30;
    public int iconPadding = 30;
    public int columnCount = 2;
}
