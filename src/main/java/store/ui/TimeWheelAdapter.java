/*
 * Renders a caller-owned list of int pairs as two-digit time_wheel_item rows: index 0 is the value
 * and index 1 the selected flag, where 1 means selected and any other value does not. It keeps the
 * RecyclerView it fills so each new row can be sized to a third of that view's height. The adapter
 * only reports tapped positions; to move the selection, the caller rewrites the flags and
 * notifies.
 */
package store.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;

import java.util.ArrayList;
import java.util.Locale;

import compat.DrawableLoader;

/**
 * One wheel of the reminder time picker (hours or minutes). Each item is {value, selected}; the
 * wheel shows three rows at a time, the selected value in bold and dark. A tap hands the row's
 * position to the listener.
 */
public class TimeWheelAdapter extends RecyclerView.Adapter<TimeWheelAdapter.TimeHolder> {

    public interface OnTimeSelectedListener {
        void onTimeSelected(int index);
    }

    private final Context context;
    private final RecyclerView list;
    private final ArrayList<int[]> items;
    private OnTimeSelectedListener listener;

    public TimeWheelAdapter(Context context, RecyclerView list, ArrayList<int[]> items) {
        this.context = context;
        this.list = list;
        this.items = items;
    }

    public void setOnTimeSelectedListener(OnTimeSelectedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public TimeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.time_wheel_item, parent, false);
        // Three rows fill the wheel once it is laid out.
        if (list.getHeight() > 0) {
            // Before layout the height is 0, so rows keep the layout's own height. A 600 px wheel
            // gives 200 px rows, with integer division dropping any remainder.
            view.getLayoutParams().height = list.getHeight() / 3;
        }
        return new TimeHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TimeHolder holder, int position) {
        int[] item = items.get(position);
        boolean selected = item[1] == 1;
        // Locale.US keeps Western digits whatever the device language, and %02d pads single
        // digits, so 5 shows as 05.
        holder.timeText.setText(String.format(Locale.US, "%02d", item[0]));
        holder.timeText.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        holder.timeText.setTextColor(DrawableLoader.getColor(context, selected ? R.color.text_type_0_color : R.color.text_type_1_color));
        holder.itemView.setOnClickListener(v -> {
            // The tap reports the current adapter position rather than the one bound earlier, and
            // it ignores NO_POSITION while the row is being removed.
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onTimeSelected(pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class TimeHolder extends RecyclerView.ViewHolder {
        public final TextView timeText;

        public TimeHolder(@NonNull View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.timeTxt);
        }
    }
}
