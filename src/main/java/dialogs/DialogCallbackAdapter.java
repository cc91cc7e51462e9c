/*
 * Adds nothing to DismissListener; being abstract, it leaves the listener's methods to subclasses.
 */
package dialogs;

public abstract class DialogCallbackAdapter implements DismissListener {

}
