package app.sync2;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets an adapter ask its screen to start dragging a row (the screen owns the ItemTouchHelper).
 */
public interface StartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
