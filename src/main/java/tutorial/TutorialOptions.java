package tutorial;

import android.view.View;

/**
 * What a tutorial overlay shows: the view it points at, an optional title and message, whether a
 * tap outside the target closes it, and the overlay size (-1 = the whole window).
 */
public class TutorialOptions {
    public final int type;
    public final int index;
    public final View target;
    public final String title;
    public final boolean cancelable;
    public final String message;
    public final int width;
    public final int height;

    public TutorialOptions(int type, int index, View target, String title, boolean cancelable, String message, int width, int height) {
        this.type = type;
        this.index = index;
        this.target = target;
        this.title = title;
        this.cancelable = cancelable;
        this.message = message;
        this.width = width;
        this.height = height;
    }
}
