package performance.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The status card of the performance screen (performance_status); the adapter binds nothing in it.
 */
public class StatusHolder extends RecyclerView.ViewHolder {

    public StatusHolder(View itemView) {
        super(itemView);
    }
}
