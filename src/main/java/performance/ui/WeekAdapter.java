/*
 * Binds a list of Lesson records to fixed-width day cells of a RecyclerView. onCreateViewHolder
 * inflates week_day_item and forces each cell to columnWidth, and onBindViewHolder fills the icon
 * and label from the Lesson at that position. The list is kept as passed, so later changes to it
 * show only after the caller notifies the adapter.
 */
package performance.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;

import java.util.ArrayList;

import app.progress.Lesson;

/**
 * The seven days of the streak row, each columnWidth wide: the day's icon (Lesson.order, a
 * drawable) over its short name (title). With markToday, today's day (Lesson.locked) is bold.
 */
public class WeekAdapter extends RecyclerView.Adapter<WeekAdapter.DayHolder> {

    private final Context context;
    private final ArrayList<Lesson> days;
    private final int columnWidth;
    private final boolean markToday;

    public WeekAdapter(Context context, ArrayList<Lesson> days, int columnWidth, boolean markToday) {
        this.context = context;
        this.days = days;
        this.columnWidth = columnWidth;
        this.markToday = markToday;
    }

    @NonNull
    @Override
    public DayHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.week_day_item, parent, false);
        // Inflating with the parent but without attaching gives the view layout params, so the
        // width set here is what the RecyclerView lays the cell out with.
        view.getLayoutParams().width = columnWidth;
        return new DayHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DayHolder holder, int position) {
        Lesson day = days.get(position);
        // The order value goes straight in as a drawable resource id.
        holder.dayImage.setImageResource(day.getOrder());
        holder.dayText.setText(day.getTitle());
        // Both typefaces are set because holders are recycled; a cell once bold would otherwise
        // stay bold. With markToday false every day is normal, locked or not.
        holder.dayText.setTypeface(null, markToday && day.isLocked() ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public int getItemCount() {
        return days != null ? days.size() : 0;
    }

    public static class DayHolder extends RecyclerView.ViewHolder {
        public final ImageView dayImage;
        public final TextView dayText;

        public DayHolder(@NonNull View itemView) {
            super(itemView);
            dayImage = itemView.findViewById(R.id.dayImg);
            dayText = itemView.findViewById(R.id.dayTxt);
        }
    }
}
