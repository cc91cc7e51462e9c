package app.models;

/**
 * One feature of the paywall carousel: icon and text.
 */
public class FeatureItem {
    public int iconRes;
    public String text;

    public FeatureItem(int iconRes, String text) {
        this.iconRes = iconRes;
        this.text = text;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getText() {
        return text;
    }
}
