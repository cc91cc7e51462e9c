/*
 * Applies the entered name to the row's item, then asks the adapter to redraw that item. The title
 * changes even when there is no adapter.
 */
package favorites2;

import favoriteui.RenameDialog;

public class RenameCallback implements RenameDialog.OnNameEnteredListener {

    public final ItemActionsListener owner;

    public RenameCallback(ItemActionsListener owner) {
        this.owner = owner;
    }

    @Override
    public void onNameEntered(String name) {
        owner.item.setTitle(name);
        if (owner.fragment.adapter != null) {
            owner.fragment.adapter.refreshItem(owner.item);
        }
    }
}
