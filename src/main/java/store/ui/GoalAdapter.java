/*
 * Binds each GoalItem in a caller-owned list to a goal_item row and reports taps through one
 * optional listener. The adapter never changes which goal is selected; it only draws
 * item.isSelected(). For the highlight to move, the listener has to update the items and notify
 * the adapter.
 */
package store.ui;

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

import app.model.GoalItem;
import compat.DrawableLoader;

/**
 * The daily goals to pick from (GoalPickerFragment); the selected goal is drawn highlighted and a
 * tap hands the goal and its position to the listener.
 */
public class GoalAdapter extends RecyclerView.Adapter<GoalAdapter.GoalHolder> {

    public interface OnGoalSelectedListener {
        void onGoalSelected(GoalItem item, int position);
    }

    private final Context context;
    private final ArrayList<GoalItem> items;
    /**
     * Null until setOnGoalSelectedListener is called, so taps made before then are ignored.
     */
    private OnGoalSelectedListener listener;

    public GoalAdapter(Context context, ArrayList<GoalItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnGoalSelectedListener(OnGoalSelectedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public GoalHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GoalHolder(LayoutInflater.from(context).inflate(R.layout.goal_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull GoalHolder holder, int position) {
        GoalItem item = items.get(position);
        holder.icon.setImageResource(item.getIconRes());
        holder.titleText.setText(item.getTitle());
        holder.descriptionText.setText(item.getDescription());
        // Both states set a background explicitly, so a recycled holder that last showed the
        // selected goal does not keep its highlight.
        holder.itemView.setBackground(DrawableLoader.getDrawable(context,
                item.isSelected() ? R.drawable.rectangle_background_true : R.drawable.rectangle_background));
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time rather than captured at bind time, so after inserts
            // or removals the listener still gets the item now in that row. NO_POSITION, as while
            // the row is being removed, drops the tap.
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onGoalSelected(items.get(pos), pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class GoalHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView titleText, descriptionText;

        public GoalHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.goalImg);
            titleText = itemView.findViewById(R.id.titleTxt);
            descriptionText = itemView.findViewById(R.id.descriptionTxt);
        }
    }
}
