/*
 * Flattens the groups into rows: each group takes one row, followed by its children's rows while
 * it is expanded. getItemCount and locate walk the groups in the same order, so a list position
 * maps back to a group index and a child index. A click on a check passes the new state to the
 * listener, which owns all check states, and then redraws the whole list. Expansion is the only
 * state this adapter changes on the items, through onGroupClick.
 */
package app.handsfree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;

import java.util.ArrayList;

import app.model.FilterItem;

/**
 * The hands-free content filter: topic groups, each opening to its subtopics. A group's check
 * shows its state (0 none, 1 all, 2 some); tapping it selects or clears the whole group, tapping
 * a subtopic's check turns that one, tapping a group's row opens or closes it. Subtopics without
 * items cannot be picked. The listener keeps the states; the list is then redrawn.
 */
public class HandsFreeAdapter extends RecyclerView.Adapter<HandsFreeAdapter.RowHolder> {

    /**
     * Callbacks receive group positions and, for children, the child position. Their boolean
     * results are ignored here.
     */
    public interface ItemListener {
        boolean onGroupStateChanged(int pos, int state);

        boolean onGroupChecked(int pos, boolean checked);

        boolean onChildChanged(int parentPos, int childPos, int value);
    }

    private final Context context;
    private final int appId;
    /**
     * The caller's own list; onGroupClick flips expansion directly on its items.
     */
    public final ArrayList<FilterItem> groups;
    private ItemListener listener;

    public HandsFreeAdapter(Context context, int appId, ArrayList<FilterItem> groups) {
        this.context = context;
        this.appId = appId;
        this.groups = groups;
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * The group and child (-1 for the group row) shown at a list position.
     */
    private int[] locate(int position) {
        // Example: group A is expanded with two children and group B follows. Position 0 maps to
        // A, 1 to A child 0, 2 to A child 1 and 3 to B. A position past the end gives {-1, -1}.
        int row = 0;
        for (int g = 0; g < groups.size(); g++) {
            if (row == position) return new int[]{g, -1};
            row++;
            FilterItem group = groups.get(g);
            // Null children count as none, the same as in getItemCount.
            if (group.isExpanded() && group.getChildren() != null) {
                int size = group.getChildren().size();
                if (position < row + size) return new int[]{g, position - row};
                row += size;
            }
        }
        return new int[]{-1, -1};
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.hands_free_filter_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        int[] at = locate(position);
        // Positions come from getItemCount, which counts rows the same way as locate, so at[0]
        // names an existing group.
        FilterItem group = groups.get(at[0]);
        FilterItem item = at[1] == -1 ? group : group.getChildren().get(at[1]);
        boolean isGroup = at[1] == -1;

        holder.iconImage.setImageResource(item.getIconRes());
        holder.titleText.setText(item.getTitle());
        holder.countText.setText(String.valueOf(item.getCount()));
        // Children get a wider start padding in raw pixels, which indents them under their group.
        holder.itemView.setPaddingRelative(isGroup ? 10 : 60, 10, 10, 10);
        // Only state 0 shows the empty check; states 1 and 2 show the blue check, and state 2 is
        // dimmed on the next line.
        holder.checkImage.setImageResource(item.getState() == 0 ? R.drawable.check_unselected : R.drawable.blue_check);
        // A partly selected group shows a faded check.
        holder.checkImage.setAlpha(item.getState() == 2 ? 0.5f : 1f);
        // The arrow is made invisible rather than gone, so group rows keep the same layout.
        holder.arrowImage.setVisibility(isGroup && group.getChildren() != null && !group.getChildren().isEmpty() ? View.VISIBLE : View.INVISIBLE);
        holder.arrowImage.setRotation(isGroup && group.isExpanded() ? 90 : 0);

        // The listener captures at, group and item at bind time, and each redraw binds new ones.
        holder.checkImage.setOnClickListener(v -> {
            if (listener == null) return;
            if (isGroup) {
                if (group.getChildren() == null || group.getChildren().isEmpty()) {
                    // A group without children toggles as a whole: an unchecked group (0) is
                    // passed true.
                    listener.onGroupChecked(at[0], group.getState() == 0);
                } else {
                    // A full group (1) clears to 0, while an empty or partial group (0 or 2)
                    // selects everything; for example, 2 becomes 1.
                    listener.onGroupStateChanged(at[0], group.getState() == 1 ? 0 : 1);
                }
            } else if (item.getCount() > 0) {
                listener.onChildChanged(at[0], at[1], item.getState() == 0 ? 1 : 0);
            }
            // Redraws every row, since one change can affect the group row and all of its child
            // rows.
            notifyDataSetChanged();
        });
        holder.itemView.setOnClickListener(v -> {
            if (isGroup) {
                onGroupClick(at[0]);
                notifyDataSetChanged();
            } else {
                // Tapping a child row acts like tapping its check, including the count test and
                // the listener call.
                holder.checkImage.performClick();
            }
        });
    }

    /**
     * Opens or closes the group.
     */
    public void onGroupClick(int groupPos) {
        // Changes the number of rows, so the caller must notify the adapter; the row click does so
        // right after.
        groups.get(groupPos).setExpanded(!groups.get(groupPos).isExpanded());
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (FilterItem group : groups) {
            count++;
            if (group.isExpanded() && group.getChildren() != null) {
                count += group.getChildren().size();
            }
        }
        return count;
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        public final ImageView checkImage, iconImage, arrowImage;
        public final TextView titleText, countText;

        public RowHolder(@NonNull View itemView) {
            super(itemView);
            checkImage = itemView.findViewById(R.id.checkImg);
            iconImage = itemView.findViewById(R.id.iconImg);
            arrowImage = itemView.findViewById(R.id.arrowImg);
            titleText = itemView.findViewById(R.id.titleTxt);
            countText = itemView.findViewById(R.id.countTxt);
        }
    }
}
