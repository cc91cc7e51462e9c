package app.expandable;

/**
 * Listener of an ExpandableRelativeLayout. Every animation starts with onPrepare and onStart and
 * ends with onEnd. Opening calls onExpandStart before and onExpandEnd after the height change;
 * closing calls onCollapseStart before it.
 */
public interface AnimationCallback {
    void onPrepare();

    void onStart();

    void onExpandStart();

    void onExpandEnd();

    void onCollapseStart();

    void onEnd();
}
