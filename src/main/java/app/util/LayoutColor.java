package app.util;

/**
 * The two colours (top and bottom of a gradient, as "#RRGGBB") of a course's store card.
 */
public class LayoutColor {

    public static class ColorPair {
        private final String topColor;
        private final String bottomColor;

        public ColorPair(String topColor, String bottomColor) {
            this.topColor = topColor;
            this.bottomColor = bottomColor;
        }

        public String getTopColor() {
            return topColor;
        }

        public String getBottomColor() {
            return bottomColor;
        }
    }

    private static final String[][] COLORS = {
            {"#4A90E2", "#2C5F9E"}, {"#E94E77", "#A8324F"}, {"#50B87A", "#2F7D4F"}, {"#F5A623", "#C17D0E"},
            {"#9B59B6", "#6C3483"}, {"#1ABC9C", "#117A65"}, {"#E67E22", "#A04000"}, {"#34495E", "#1B2631"}};

    /**
     * Each course (language id) gets one of the pairs; null for no course.
     */
    public ColorPair getColors(int languageId) {
        if (languageId <= 0) return null;
        String[] pair = COLORS[(languageId - 1) % COLORS.length];
        return new ColorPair(pair[0], pair[1]);
    }
}
