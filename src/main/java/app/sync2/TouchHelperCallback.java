package app.sync2;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ItemTouchHelper callback for reorderable lists: rows move up and down by drag, started from the
 * adapter through StartDragListener (long press is off), and are not swiped away.
 */
public class TouchHelperCallback extends ItemTouchHelper.Callback {

    /**
     * Implemented by the adapter whose rows are reordered.
     */
    public interface ItemMoveListener {
        void onItemMove(int fromPosition, int toPosition);
    }

    public ItemMoveListener listener;

    public TouchHelperCallback(ItemMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }
}
