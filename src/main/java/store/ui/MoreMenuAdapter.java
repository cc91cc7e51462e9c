/*
 * Binds MenuItem2 rows from a caller-owned list to more_menu_item views and chooses what to show
 * by the item's type: type 6 swaps the title for the get-premium label, and type 2 shows the
 * switch. A row tap first flips the checked state of a switch row in the item itself, then reports
 * the id, then rebinds every row. The listener can therefore rely on isChecked() already holding
 * the new value.
 */
package store.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.model.MenuItem2;

/**
 * Rows of the More menus (MoreMenuFragment, 2 and 3). A row shows its icon, title and
 * description; a switch row (type 2) also its switch, which a tap turns before the listener gets
 * the row's id; the premium row (type 6) invites to Premium. menuId is the menu shown.
 */
public class MoreMenuAdapter extends RecyclerView.Adapter<MoreMenuAdapter.MenuHolder> {

    public interface OnItemClickListener {
        void onItemClick(View v, int id);
    }

    private final Context context;
    private final ArrayList<MenuItem2> items;
    private final int menuId;
    private OnItemClickListener listener;

    public MoreMenuAdapter(Context context, ArrayList<MenuItem2> items, int menuId) {
        this.context = context;
        this.items = items;
        this.menuId = menuId;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public MenuHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MenuHolder(LayoutInflater.from(context).inflate(R.layout.more_menu_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MenuHolder holder, int position) {
        MenuItem2 item = items.get(position);
        // For type 6 the item's own title is not shown; the label comes from string resources
        // instead.
        if (item.getType() == 6) {
            holder.titleText.setText(context.getString(R.string.label_get_premium_btn));
        } else {
            holder.titleText.setText(item.getTitle());
        }
        holder.descriptionText.setText(item.getDescription());
        // Only a null description hides the text; an empty string keeps the view visible.
        holder.descriptionText.setVisibility(item.getDescription() != null ? View.VISIBLE : View.GONE);
        if (item.getIconRes() != 0) {
            holder.icon.setImageResource(item.getIconRes());
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        holder.itemSwitch.setVisibility(item.getType() == 2 ? View.VISIBLE : View.GONE);
        // The checked state is applied even to rows whose switch is hidden, so a recycled switch
        // never carries another row's state.
        holder.itemSwitch.setChecked(item.isChecked());
        holder.itemView.setOnClickListener(v -> {
            // Position and item are looked up at tap time, so the row's current item is used and a
            // tap on a row being removed is dropped.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            MenuItem2 clicked = items.get(pos);
            if (clicked.getType() == 2) {
                // The model is flipped before the listener runs: for a switch that was on,
                // isChecked() is already false when onItemClick receives the id.
                clicked.setChecked(!clicked.isChecked());
                holder.itemSwitch.setChecked(clicked.isChecked());
            }
            if (listener != null) {
                listener.onItemClick(v, clicked.getId());
            }
            // A row may have changed the list it was refilled into (toggle labels).
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class MenuHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextViewCustom titleText, descriptionText;
        public final SwitchCompat itemSwitch;

        public MenuHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iconImg);
            titleText = itemView.findViewById(R.id.titleTxt);
            descriptionText = itemView.findViewById(R.id.descriptionTxt);
            itemSwitch = itemView.findViewById(R.id.itemSwitch);
        }
    }
}
