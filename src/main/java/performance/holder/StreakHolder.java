package performance.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;

/**
 * The streak card of the performance screen: current and best streak, the week's days and the
 * loading animation shown while they load.
 */
public class StreakHolder extends RecyclerView.ViewHolder {
    public TextViewCustom currentStreakText, bestStreakText;
    public View daysContainer;
    public RecyclerView daysRecycler;
    public LottieAnimationView loadingView;

    public StreakHolder(View itemView) {
        super(itemView);
        currentStreakText = itemView.findViewById(R.id.currentStreakTxt);
        bestStreakText = itemView.findViewById(R.id.bestStreakTxt);
        daysContainer = itemView.findViewById(R.id.daysContainer);
        daysRecycler = itemView.findViewById(R.id.daysRecycler);
        loadingView = itemView.findViewById(R.id.streakLoading);
    }
}
