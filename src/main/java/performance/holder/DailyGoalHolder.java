package performance.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The daily goal card of the performance screen; the adapter puts DailyGoalFragment into its
 * dailyGoalFrame.
 */
public class DailyGoalHolder extends RecyclerView.ViewHolder {

    public DailyGoalHolder(View itemView) {
        super(itemView);
    }
}
