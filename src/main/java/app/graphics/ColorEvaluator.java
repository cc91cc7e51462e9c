/*
 * Interpolates each ARGB channel of two packed colours on its own and packs the rounded results
 * again.
 */
package app.graphics;

import android.graphics.Color;

/**
 * Mixes two colours channel by channel: ratio 0 gives from, 1 gives to.
 */
public class ColorEvaluator {

    public static int blend(int from, int to, float ratio) {
        // For example, opaque black to opaque white at ratio 0.25 gives each colour channel 255 ×
        // 0.25 = 63.75, rounded to 64, while alpha stays 255.
        float inverse = 1f - ratio;
        int a = Math.round(Color.alpha(from) * inverse + Color.alpha(to) * ratio);
        int r = Math.round(Color.red(from) * inverse + Color.red(to) * ratio);
        int g = Math.round(Color.green(from) * inverse + Color.green(to) * ratio);
        int b = Math.round(Color.blue(from) * inverse + Color.blue(to) * ratio);
        return Color.argb(a, r, g, b);
    }
}
