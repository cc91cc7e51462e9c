package app.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.WeakHashMap;

import com.norvotix.turkish.R;

import compat.DrawableLoader;

/**
 * Marks the letter buttons of a writing game. Type 0 is a chip, 1 a keyboard key; state 1 is a
 * plain press, 2 a correct and 3 a wrong letter. The mark shows for a moment, then the button
 * gets its own background back.
 */
public class ButtonsHelper {
    private static final long MARK_DURATION = 400;

    private final Context context;
    private final ViewGroup container;
    private final Map<View, Drawable> originals = new WeakHashMap<>();

    public ButtonsHelper(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;
    }

    public void markAnswer(final View button, int type, int state) {
        if (button == null || context == null) return;

        if (state == 1) {
            button.setAlpha(0.6f);
            container.postDelayed(() -> button.setAlpha(1.0f), MARK_DURATION);
            return;
        }

        if (!originals.containsKey(button)) originals.put(button, button.getBackground());
        final Drawable original = originals.get(button);
        button.setBackground(DrawableLoader.getDrawable(context, state == 2 ? R.drawable.rectangle_background_true : R.drawable.rectangle_background_wrong));
        container.postDelayed(() -> {
            button.setBackground(original);
            originals.remove(button);
        }, MARK_DURATION);
    }
}
