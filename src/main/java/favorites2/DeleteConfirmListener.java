package favorites2;

import dialogs.MessageDialog;

/**
 * The left button confirms. Items of type 3 are removed through groupAdapter where there is one
 * (the shared lists) and others through adapter, at the position captured when the dialog opened.
 */
public class DeleteConfirmListener implements MessageDialog.ButtonListener {

    public final ItemActionsListener owner;

    public DeleteConfirmListener(ItemActionsListener owner) {
        this.owner = owner;
    }

    @Override
    public boolean onLeftClick() {
        if (owner.item.getType() == 3 && owner.fragment.groupAdapter != null) {
            owner.fragment.groupAdapter.deleteItem(owner.item, owner.position);
        } else {
            if (owner.fragment.adapter != null) {
                owner.fragment.adapter.deleteItem(owner.item, owner.position);
            }
        }
        return false;
    }

    @Override
    public boolean onRightClick() {
        return false;
    }
}
