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

import app.util.AppUtils;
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
        // An item kept without texts (the app's own items) shows the texts of its action.
        int[] texts = defaultTexts(item.getId());
        holder.titleText.setText(item.getTitle() != null ? item.getTitle() : context.getString(texts[0]));
        holder.messageText.setText(item.getMessage() != null ? item.getMessage() : context.getString(texts[1]));
        // A time of 0 (the default item) has no date.
        holder.timeText.setText(item.getTime() > 0 ? DateUtils.getRelativeTimeSpanString(item.getTime()) : "");
        // The support reply's button opens the request (NotificationFragment.onItemClose); the others close the row.
        holder.closeButton.setText(item.getId() == 2 ? R.string.notification_item_support_button : R.string.label_close_btn);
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
            AppUtils.removeNotification(context, items.get(pos).getType(), action);
            items.remove(pos);
            notifyItemRemoved(pos);
            if (listener != null) {
                listener.onItemClose(action);
            }
        });
    }

    /**
     * Title and message of an action: 2 a support reply, 3 and 4 feedback and a problem for
     * support, 5 a renewed course, 7 and 8 the Facebook page and sharing, 9 Instagram; any other
     * (1) the welcome.
     */
    private static int[] defaultTexts(int action) {
        switch (action) {
            case 2:
                return new int[]{R.string.notification_item_support_title, R.string.notification_item_support_message};
            case 3:
                return new int[]{R.string.notification_item_feedback_title, R.string.notification_item_feedback_message};
            case 4:
                return new int[]{R.string.notification_item_problem_title, R.string.notification_item_problem_message};
            case 5:
                return new int[]{R.string.notification_item_course_title, R.string.notification_item_course_message};
            case 7:
                return new int[]{R.string.notification_item_fb_like_title, R.string.notification_item_fb_like_message};
            case 8:
                return new int[]{R.string.notification_item_fb_share_title, R.string.notification_item_fb_share_message};
            case 9:
                return new int[]{R.string.notification_item_instagram_title, R.string.notification_item_instagram_message};
            default:
                return new int[]{R.string.notification_item_welcome_title, R.string.notification_item_welcome_message};
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class NotificationHolder extends RecyclerView.ViewHolder {
        public final TextView titleText, messageText, timeText, closeButton;

        public NotificationHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.titleTxt);
            messageText = itemView.findViewById(R.id.messageTxt);
            timeText = itemView.findViewById(R.id.timeTxt);
            closeButton = itemView.findViewById(R.id.closeBtn);
        }
    }
}
