package adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;

import java.util.ArrayList;

import items.NotificationItem;

/**
 * The notifications list (NotificationFragment). Tapping a row reports its action (the item's
 * id) to onItemClick, its close button to onItemClose; a closed row leaves the list.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationHolder> {

    public interface ActionListener {
        void onItemClick(int action);

        void onItemClose(int action);

        void onItemView(int action);
    }

    private final Context context;
    private final ArrayList<NotificationItem> items;
    private ActionListener listener;

    public NotificationAdapter(Context context, ArrayList<NotificationItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public NotificationHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new NotificationHolder(LayoutInflater.from(context).inflate(R.layout.notification_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationHolder holder, int position) {
        NotificationItem item = items.get(position);
        holder.titleText.setText(item.getTitle());
        holder.messageText.setText(item.getMessage());
        // A time of 0 (the default item) has no date.
        holder.timeText.setText(item.getTime() > 0 ? DateUtils.getRelativeTimeSpanString(item.getTime()) : "");
        // A row being shown reports its action too (NotificationFragment marks offers 7 to 9 as seen).
        if (listener != null) listener.onItemView(item.getId());
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onItemClick(items.get(pos).getId());
            }
        });
        holder.closeButton.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            int action = items.get(pos).getId();
            items.remove(pos);
            notifyItemRemoved(pos);
            if (listener != null) {
                listener.onItemClose(action);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class NotificationHolder extends RecyclerView.ViewHolder {
        public final TextView titleText, messageText, timeText;
        public final View closeButton;

        public NotificationHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.titleTxt);
            messageText = itemView.findViewById(R.id.messageTxt);
            timeText = itemView.findViewById(R.id.timeTxt);
            closeButton = itemView.findViewById(R.id.closeBtn);
        }
    }
}
