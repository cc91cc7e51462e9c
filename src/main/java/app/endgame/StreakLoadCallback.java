/*
 * Fills in the streak screen once the repository returns the lessons. It shows the streak count
 * and matching text, stops and hides the loading animation, and sets a week adapter that uses the
 * given column width.
 */
package app.endgame;

import android.view.View;

import com.norvotix.turkish.R;

import performance.ui.WeekAdapter;
import app.util.AppPreferences;
import app.progress.Lesson;
import app.progress3.StreakRepository;

import java.util.ArrayList;

public class StreakLoadCallback implements StreakRepository.WordListCallback {

    public final StreakLayoutListener layoutListener;
    public final int columnWidth;

    public StreakLoadCallback(StreakLayoutListener layoutListener, int columnWidth) {
        this.layoutListener = layoutListener;
        this.columnWidth = columnWidth;
    }

    @Override
    public void onLoaded(ArrayList<Lesson> words) {
        // The fragment may have been detached while the load ran; in that case no view is touched.
        if (layoutListener.fragment.getContext() == null) {
            return;
        }

        int streakInt = AppPreferences.getBestStreakCurrent(layoutListener.fragment.context);
        // The shown value is the stored current streak plus one. A stored 0 shows 1 with the
        // singular text, and a stored 4 shows 5 with the plural text.
        streakInt++;

        layoutListener.streakCount.setText(String.valueOf(streakInt));

        layoutListener.streakDesc.setText(
                layoutListener.fragment.getResources().getString(
                        streakInt == 1 ? R.string.str_st_si : R.string.str_st_pl,
                        String.valueOf(streakInt)
                )
        );

        layoutListener.progressLottie.cancelAnimation();
        layoutListener.progressLottie.setVisibility(View.GONE);
        layoutListener.progressLottie.animate().alpha(0f).setDuration(350).start();

        WeekAdapter weekAdapter = new WeekAdapter(
                layoutListener.fragment.context,
                words,
                columnWidth,
                true
        );

        layoutListener.recyclerView.setAdapter(weekAdapter);
        // Freezes the list once the adapter is set: later layout requests and scrolling are held
        // back.
        layoutListener.recyclerView.suppressLayout(true);
    }
}
