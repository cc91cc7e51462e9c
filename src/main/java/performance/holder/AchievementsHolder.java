package performance.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The achievements card of the performance screen (performance_achievements); the adapter binds
 * nothing in it.
 */
public class AchievementsHolder extends RecyclerView.ViewHolder {

    public AchievementsHolder(View itemView) {
        super(itemView);
    }
}
