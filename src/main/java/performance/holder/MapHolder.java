package performance.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.turkish.R;

/**
 * The map card of the performance screen (performance_map). With nothing to show it folds away.
 */
public class MapHolder extends RecyclerView.ViewHolder {
    private final View mapFrame;

    public MapHolder(View itemView) {
        super(itemView);
        mapFrame = itemView.findViewById(R.id.dailyGoalFrame);
    }

    public void showEmptyState() {
        if (mapFrame != null) {
            mapFrame.setVisibility(View.GONE);
        }
    }
}
