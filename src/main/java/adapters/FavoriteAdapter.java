/*
 * Shows a favorite's rows in a RecyclerView and keeps its own copy of them in items, so every add,
 * delete and drag goes through the methods here. Each of those methods changes items, tells the
 * view, and writes the same change to the row's table. The mode field and the selected list are
 * shared state: onBindViewHolder reads both to draw checks and hide buttons, and a row tap in any
 * mode but 1 adds the row to selected or takes it out. setMode, selectAll and clearSelection reset
 * the selection. Callers act on it through getSelectedItems or deleteSelected and hear of each
 * change through the action listener.
 */
package adapters;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;
import java.util.Collections;

import app.sync2.FavoriteRepository;
import app.sync2.StartDragListener;
import app.sync2.TouchHelperCallback;
import app.util.AppUtils;
import favoritemodel.FavoriteItem;

/**
 * The lists and groups of the favorites, as rows with their word count and play, practice, edit
 * and delete buttons. Mode 1 browses; modes 2 (remove), 3 (group) and 4 (delete) make the rows
 * selectable. Built with a StartDragListener, rows can be dragged into a new order, which is
 * stored. Renames, deletions and moves are written to the favorite's table through
 * FavoriteRepository. Every event goes to the FavoriteActionListener, whose methods all default
 * to nothing, so each screen answers only the ones it uses.
 */
public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.FavoriteHolder> implements TouchHelperCallback.ItemMoveListener {

    /**
     * Alpha of the buttons that do not apply in the current mode.
     */
    public static final float DISABLED_ALPHA = 0.5f;

    /**
     * Callbacks for row taps, selection counts and list changes; the adapter checks the listener
     * for null before every call, so it may be left unset.
     */
    public interface FavoriteActionListener {
        default void onCountChanged(int count) {
        }

        default void onListChanged() {
        }

        default void onPlay(FavoriteItem item, int position) {
        }

        default void onPractice(FavoriteItem item, int position) {
        }

        default void onReset() {
        }

        default void onOpenRequested(FavoriteItem item, int position) {
        }

        default void onRefresh() {
        }

        default void onOpenFavorite(FavoriteItem item, int position) {
        }

        default void onSelected(int position) {
        }

        default void onDeleteRequested(FavoriteItem item, int position) {
        }

        default void onModeChanged() {
        }

        default void onItemDeleted() {
        }

        default void onItemClicked(FavoriteItem item, int position) {
        }

        default void onEditClicked(FavoriteItem item, int position) {
        }

        default void onSelectionCleared() {
        }

        default void onRemoveRequested(FavoriteItem item, int position) {
        }
    }

    private final Context context;
    private final String key;
    /**
     * Copy of the rows given to a constructor, so the caller's list is never changed here; the
     * view's positions are indexes into this list.
     */
    private final ArrayList<FavoriteItem> items = new ArrayList<>();
    private final StartDragListener dragListener;
    /**
     * The favorite (list or group) the rows belong to; null for the shared lists.
     */
    private final FavoriteItem favorite;
    /**
     * Rows picked while selecting, matched with equals through contains and remove; kept in the
     * order they were picked, and selectAll makes it equal to items.
     */
    private final ArrayList<FavoriteItem> selected = new ArrayList<>();
    private FavoriteActionListener listener;
    /**
     * 1 is browsing; any other value turns on selecting in onBindViewHolder and in the row click
     * handler.
     */
    private int mode = 1;

    /**
     * A null items list gives an empty adapter; key is copied onto groups made by renameItem, and
     * a null dragListener hides every drag handle.
     */
    public FavoriteAdapter(Context context, String key, ArrayList<FavoriteItem> items, StartDragListener dragListener, FavoriteItem favorite) {
        this.context = context;
        this.key = key;
        if (items != null) this.items.addAll(items);
        this.dragListener = dragListener;
        this.favorite = favorite;
    }

    /**
     * A favorite's own rows followed by its topics, reorderable by drag.
     */
    public FavoriteAdapter(Context context, ArrayList<FavoriteItem> items, ArrayList<FavoriteItem> topics, StartDragListener dragListener, FavoriteItem favorite) {
        // Uses the favorite's key, or null without a favorite, then appends the topics so they
        // come after the favorite's own rows until dragged.
        this(context, favorite != null ? favorite.getKey() : null, items, dragListener, favorite);
        if (topics != null) this.items.addAll(topics);
    }

    public void setActionListener(FavoriteActionListener listener) {
        this.listener = listener;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Returns the same value as getMode.
     */
    public int getSelectionMode() {
        return mode;
    }

    /**
     * Any mode change drops the selection.
     */
    public void setMode(int mode) {
        // Clearing before notifyDataSetChanged lets the redraw show every check unselected; this
        // method reports onModeChanged but not onCountChanged.
        this.mode = mode;
        selected.clear();
        notifyDataSetChanged();
        if (listener != null) listener.onModeChanged();
    }

    public boolean isAllSelected() {
        // An empty list is never all selected; the size test relies on selected holding only rows
        // of items, with no row twice.
        return !items.isEmpty() && selected.size() == items.size();
    }

    public void selectAll() {
        selected.clear();
        // Clearing first means rows already picked are not counted twice; with 5 rows the listener
        // gets 5.
        selected.addAll(items);
        notifyDataSetChanged();
        if (listener != null) listener.onCountChanged(selected.size());
    }

    public void clearSelection() {
        selected.clear();
        notifyDataSetChanged();
        if (listener != null) {
            listener.onCountChanged(0);
            listener.onSelectionCleared();
        }
    }

    public ArrayList<FavoriteItem> getSelectedItems() {
        // A copy, so the caller may keep or change it while the selection goes on changing.
        return new ArrayList<>(selected);
    }

    /**
     * Adds a new group named name to the favorite's table, after the existing rows.
     */
    public void renameItem(String table, String name) {
        // A null table or name, or a name of only spaces, adds nothing.
        if (table == null || name == null || name.trim().isEmpty()) return;
        // The new id is one past the largest id in the list and at least 1: ids 2, 7 and 4 give 8,
        // and an empty list gives 1.
        int itemId = 1;
        for (FavoriteItem item : items) {
            itemId = Math.max(itemId, item.getId() + 1);
        }
        // Without a favorite the group is stored under parent id 0.
        int parentId = favorite != null ? favorite.getId() : 0;
        // The name is trimmed, so " Verbs " is stored and shown as "Verbs".
        new FavoriteRepository(context).saveGroup(table, AppUtils.getCurrentCourseId(context), parentId, itemId, name.trim(), items.size(), 0);

        FavoriteItem group = new FavoriteItem();
        group.setId(itemId);
        group.setTitle(name.trim());
        // Type 1 marks a group: the kind that shows a word count and an edit button, and whose
        // deletion takes its child rows with it.
        group.setType(1);
        group.setTable(table);
        group.key = key;
        group.groupId = parentId;
        items.add(group);
        // Only the new last row is announced, so existing rows keep their views.
        notifyItemInserted(items.size() - 1);
        if (listener != null) listener.onListChanged();
    }

    /**
     * Removes the selected rows from the list and from their tables, with what they hold.
     */
    public void deleteSelected() {
        // One repository serves the whole loop.
        FavoriteRepository repository = new FavoriteRepository(context);
        for (FavoriteItem item : selected) {
            deleteRows(repository, item);
            // The loop walks selected while removing only from items, so its own list is not
            // changed under it; selected is emptied afterwards.
            items.remove(item);
        }
        selected.clear();
        // A full redraw, since the removed rows may lie anywhere in the list.
        notifyDataSetChanged();
        if (listener != null) {
            listener.onItemDeleted();
            listener.onListChanged();
        }
    }

    /**
     * Removes one row, confirmed by the user, from the list and from its table.
     */
    public void deleteItem(FavoriteItem item, int position) {
        // The table rows are deleted even when the item is no longer in the list; the position
        // argument is not used, and indexOf finds the row again so a shifted position cannot
        // remove the wrong one.
        deleteRows(new FavoriteRepository(context), item);
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            // Dropping the row from selected as well keeps isAllSelected's size test true to the
            // list.
            selected.remove(item);
            notifyItemRemoved(index);
        }
        if (listener != null) {
            listener.onItemDeleted();
            listener.onListChanged();
        }
    }

    /**
     * Redraws the row of an item changed in place (a new title).
     */
    public void refreshItem(FavoriteItem item) {
        // An item not in the list is ignored.
        int index = items.indexOf(item);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    private void deleteRows(FavoriteRepository repository, FavoriteItem item) {
        // Nothing is deleted when the row has no table or its table does not exist.
        if (item.getTable() != null && repository.database.tableExists(item.getTable())) {
            String id = String.valueOf(item.getId());
            if (item.getType() != 1) {
                // A word or phrase leaves its group alone.
                repository.database.delete(item.getTable(), "typeID = ? and itemID = ? and parentID = ?", new String[]{String.valueOf(item.getType()), id, String.valueOf(item.getGroupId())});
                return;
            }
            // A group goes with its own row and every row whose parentID is its id, its direct
            // words and phrases; for id 12 that is the type-1 row with item 12 and all rows under
            // parent 12.
            repository.database.delete(item.getTable(), "(typeID = 1 and itemID = ?) or parentID = ?", new String[]{id, id});
        }
    }

    /**
     * Puts the given words (mode 2) or phrases (mode 3) into this favorite.
     */
    public void moveToGroup(String table, int mode, ArrayList<Integer> moved) {
        // A null table or id list does nothing; an empty list still redraws and reports a change.
        if (table == null || moved == null) return;
        FavoriteRepository repository = new FavoriteRepository(context);
        int courseId = AppUtils.getCurrentCourseId(context);
        int parentId = favorite != null ? favorite.getId() : 0;
        for (Integer itemId : moved) {
            // Each id is saved under this favorite, or parent 0 without one, with the given mode
            // and the current time; items is not changed here, so the new rows show only once the
            // list is rebuilt.
            repository.saveItem(table, courseId, parentId, itemId, mode, 0, 0, 0, AppUtils.currentTimeMillis(), 0);
        }
        notifyDataSetChanged();
        if (listener != null) listener.onListChanged();
    }

    /**
     * A dragged row takes its new place, and the rows' order is stored.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Positions outside the list are ignored, which also covers an empty list.
        if (fromPosition < 0 || toPosition < 0 || fromPosition >= items.size() || toPosition >= items.size()) return;
        // Swap exchanges just the two rows; for a one-step drag from 3 to 4 that is the same as
        // moving row 3 down.
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        FavoriteRepository repository = new FavoriteRepository(context);
        // Every row's orderID is rewritten to its new index, not only the two that moved, so the
        // stored order matches the list exactly.
        for (int i = 0; i < items.size(); i++) {
            FavoriteItem item = items.get(i);
            if (item.getTable() != null && repository.database.tableExists(item.getTable())) {
                ContentValues values = new ContentValues();
                values.put("orderID", i);
                if (item.getType() != 1) {
                    // A word or phrase is ordered within its own group only.
                    repository.database.update(item.getTable(), values, "typeID = ? and itemID = ? and parentID = ?", new String[]{String.valueOf(item.getType()), String.valueOf(item.getId()), String.valueOf(item.getGroupId())});
                } else {
                    // A group is matched by type and id under any parent.
                    repository.database.update(item.getTable(), values, "typeID = ? and itemID = ?", new String[]{String.valueOf(item.getType()), String.valueOf(item.getId())});
                }
            }
        }
    }

    @NonNull
    @Override
    public FavoriteHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FavoriteHolder(LayoutInflater.from(context).inflate(R.layout.favorite_item, parent, false));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull FavoriteHolder holder, int position) {
        FavoriteItem item = items.get(position);
        boolean selecting = mode != 1;
        holder.titleText.setText(item.getTitle());
        holder.countText.setText(item.getType() == 1 ? String.valueOf(item.getEntries(context).size()) : "");

        holder.checkImage.setVisibility(selecting ? View.VISIBLE : View.GONE);
        // The check image is set on every bind, browsing included, so a recycled view never keeps
        // another row's check.
        holder.checkImage.setImageResource(selected.contains(item) ? R.drawable.blue_check : R.drawable.check_unselected);
        // Dragging is offered only while browsing and only when a drag listener was given.
        holder.dragHandle.setVisibility(dragListener != null && !selecting ? View.VISIBLE : View.GONE);
        // Play and practice stay visible but dimmed while selecting; their click handlers also
        // ignore taps outside mode 1.
        holder.playButton.setAlpha(selecting ? DISABLED_ALPHA : 1f);
        holder.practiceButton.setAlpha(selecting ? DISABLED_ALPHA : 1f);
        // Only a group opens as a list of its own; a word or phrase has no such level.
        holder.editButton.setVisibility(selecting || item.getType() != 1 ? View.GONE : View.VISIBLE);
        holder.deleteButton.setVisibility(selecting ? View.GONE : View.VISIBLE);

        // ACTION_DOWN on the handle starts the drag at once; returning false leaves the touch to
        // the rest of the view.
        holder.dragHandle.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN && dragListener != null) {
                dragListener.onStartDrag(holder);
            }
            return false;
        });
        holder.itemView.setOnClickListener(v -> {
            // Listeners are set on each bind and read the position at tap time, because the bound
            // position goes stale after moves and removals.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION || listener == null) return;
            FavoriteItem clicked = items.get(pos);
            if (mode != 1) {
                // remove returns false when the row was not picked, so one tap adds it and the
                // next removes it.
                if (!selected.remove(clicked)) selected.add(clicked);
                notifyItemChanged(pos);
                listener.onSelected(pos);
                listener.onCountChanged(selected.size());
            } else {
                // In browsing mode a tap gives two calls, onItemClicked and then onOpenRequested,
                // and a screen may answer either.
                listener.onItemClicked(clicked, pos);
                listener.onOpenRequested(clicked, pos);
            }
        });
        // The open button acts as a tap on the whole row, mode handling included.
        holder.openButton.setOnClickListener(v -> holder.itemView.performClick());
        holder.openButton.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null && mode == 1) {
                listener.onOpenFavorite(items.get(pos), pos);
            }
            // The long press is consumed in every mode, so no plain click follows it.
            return true;
        });
        holder.playButton.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null && mode == 1) listener.onPlay(items.get(pos), pos);
        });
        holder.practiceButton.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null && mode == 1) listener.onPractice(items.get(pos), pos);
        });
        holder.editButton.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            // Unlike play and practice, edit is not checked against the mode; the button is simply
            // hidden while selecting.
            if (pos != RecyclerView.NO_POSITION && listener != null) listener.onEditClicked(items.get(pos), pos);
        });
        holder.deleteButton.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION || listener == null) return;
            // Rows of a list are removed from it; the lists themselves are deleted.
            if (favorite != null && favorite.getId() != 0) {
                // A favorite with id 0 is treated like no favorite at all, so its rows get a
                // delete request instead.
                listener.onRemoveRequested(items.get(pos), pos);
            } else {
                listener.onDeleteRequested(items.get(pos), pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's views once, so each bind only sets their content.
     */
    public static class FavoriteHolder extends RecyclerView.ViewHolder {
        public final ImageView dragHandle, checkImage;
        public final TextView playButton, practiceButton, editButton, deleteButton;
        public final View openButton;
        public final TextViewCustom titleText;
        public final TextView countText;

        public FavoriteHolder(@NonNull View itemView) {
            super(itemView);
            dragHandle = itemView.findViewById(R.id.dragHandle);
            checkImage = itemView.findViewById(R.id.checkImg);
            openButton = itemView.findViewById(R.id.openBtn);
            titleText = itemView.findViewById(R.id.titleTxt);
            countText = itemView.findViewById(R.id.countTxt);
            playButton = itemView.findViewById(R.id.playBtn);
            practiceButton = itemView.findViewById(R.id.practiceBtn);
            editButton = itemView.findViewById(R.id.editBtn);
            deleteButton = itemView.findViewById(R.id.deleteBtn);
        }
    }
}
