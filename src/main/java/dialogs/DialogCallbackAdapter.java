package dialogs;

/**
 * Implements DismissListener and declares nothing of its own.
 */
public class DialogCallbackAdapter implements DismissListener {

}
