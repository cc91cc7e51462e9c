/*
 * Binds a list of FilterItem rows to RecyclerView rows showing title, count, a check icon and a
 * background, with the icon and background chosen from the item's selected flag. The adapter never
 * changes the selection itself. A row tap calls the registered ItemClickAction with the row's
 * current position and then redraws only that row, so the action must update the item in the held
 * list before it returns. The list is kept as passed in, so the caller's later changes show on the
 * next bind.
 */
package app.adapter;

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
import compat.DrawableLoader;

/**
 * The letters or rules to pick for a rules review, each with its item count and a check when
 * selected. A tap goes to the ItemClickAction (which toggles the selection) and the row is redrawn.
 */
public class AlphabetAdapter extends RecyclerView.Adapter<AlphabetAdapter.LetterHolder> {

    public interface ItemClickAction {
        /**
         * The returned boolean is not read here; the row is redrawn whatever the action returns.
         */
        boolean onItemClick(int position);
    }

    private final Context context;
    private final ArrayList<FilterItem> items;
    private ItemClickAction itemClickAction;

    public AlphabetAdapter(Context context, ArrayList<FilterItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setItemClickAction(ItemClickAction itemClickAction) {
        this.itemClickAction = itemClickAction;
    }

    @NonNull
    @Override
    public LetterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LetterHolder(LayoutInflater.from(context).inflate(R.layout.alphabet_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull LetterHolder holder, int position) {
        FilterItem item = items.get(position);
        holder.titleText.setText(item.getTitle());
        holder.countText.setText(String.valueOf(item.getCount()));
        // The icon and the background below both follow isSelected, so a selected item gets the
        // check and the true-style background together.
        holder.checkImage.setImageResource(item.isSelected() ? R.drawable.blue_check : R.drawable.check_unselected);
        holder.itemView.setBackground(DrawableLoader.getDrawable(context,
                item.isSelected() ? R.drawable.rectangle_background_true : R.drawable.alphabet_rectangle_background_inactive));
        holder.itemView.setOnClickListener(v -> {
            // The position is read when the tap happens, not taken from bind, because a bound row
            // can move. NO_POSITION (a row being removed or not yet laid out) makes the tap do
            // nothing.
            int pos = holder.getAdapterPosition();
            if (itemClickAction != null && pos != RecyclerView.NO_POSITION) {
                itemClickAction.onItemClick(pos);
                // Only this row is rebound. If the action changes other items, for example by
                // clearing another selection, those rows stay as drawn until the caller notifies
                // them.
                notifyItemChanged(pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty and gives zero rows.
        return items != null ? items.size() : 0;
    }

    public static class LetterHolder extends RecyclerView.ViewHolder {
        public final TextView titleText, countText;
        public final ImageView checkImage;

        public LetterHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.titleTxt);
            countText = itemView.findViewById(R.id.countTxt);
            checkImage = itemView.findViewById(R.id.checkImg);
        }
    }
}
