/*
 * Waits for the streak list's first layout, then splits its measured width into seven equal
 * columns and starts a StreakRepository load. The load's result goes to StreakLoadCallback
 * together with that column width.
 */
package app.endgame;

import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import app.progress3.StreakRepository;

public class StreakLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final EndGameStreakFragment fragment;
    public final RecyclerView recyclerView;
    public final TextView streakCount, streakDesc;
    public final LottieAnimationView progressLottie;

    public StreakLayoutListener(EndGameStreakFragment fragment, RecyclerView recyclerView,
                                TextView streakCount, TextView streakDesc, LottieAnimationView progressLottie) {
        this.fragment = fragment;
        this.recyclerView = recyclerView;
        this.streakCount = streakCount;
        this.streakDesc = streakDesc;
        this.progressLottie = progressLottie;
    }

    @Override
    public void onGlobalLayout() {
        // Removing itself first makes the load run once; otherwise every later layout would start
        // another one.
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        int fullWidth = recyclerView.getMeasuredWidth();
        // Example: a 1050 px wide list gives 150 px columns. Integer division drops any remainder,
        // so 1000 px gives 142.
        int itemWidth = fullWidth / 7;

        StreakRepository repository = new StreakRepository(fragment.context);
        repository.setCallback(new StreakLoadCallback(this, itemWidth));
        repository.execute(true);
    }
}
