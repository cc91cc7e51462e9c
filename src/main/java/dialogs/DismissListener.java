package dialogs;

/**
 * Closes a tracked dialog. The dialogs return one from createDismissListener; most also rebuild
 * and show the dialog again afterwards, e.g. after a configuration change.
 */
public interface DismissListener {
    void onDismiss();
}
