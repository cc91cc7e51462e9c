/*
 * Binds each report kind's title and optional text into a row, and passes a tapped row, with its
 * current position, to the click listener when one is set.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;

import java.util.ArrayList;

import items.ReportItem;

/**
 * The kinds of mistake a word, phrase or rule can be reported for (ReportWpFragment); a tap hands
 * the row to the listener.
 */
public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ReportHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position, ReportItem data);
    }

    private final Context context;
    private final int appId;
    /**
     * Kept as given, not copied, so changes the caller makes show after a notify call.
     */
    private final ArrayList<ReportItem> items;
    private OnItemClickListener listener;

    public ReportAdapter(Context context, int appId, ArrayList<ReportItem> items) {
        this.context = context;
        this.appId = appId;
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ReportHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ReportHolder(LayoutInflater.from(context).inflate(R.layout.report_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ReportHolder holder, int position) {
        ReportItem item = items.get(position);
        holder.titleText.setText(item.getTitle());
        holder.textText.setText(item.getText());
        // The text line collapses when the text is null, so such rows show only their title; an
        // empty string still keeps the line.
        holder.textText.setVisibility(item.getText() != null ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time, because the bound one may be stale.
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onItemClick(pos, items.get(pos));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ReportHolder extends RecyclerView.ViewHolder {
        public final TextView titleText, textText;

        /**
         * Finds the title and text views once per row view.
         */
        public ReportHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.titleTxt);
            textText = itemView.findViewById(R.id.textTxt);
        }
    }
}
