package performance;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.norvotix.turkish.R;

import app.progress3.StreakRepository;
import app.util.AppPreferences;
import app.util.AppUtils;

/**
 * The daily goal card of the performance screen: today's study time of the course against the
 * daily goal, in minutes and as a bar. It is read again on every resume.
 */
public class DailyGoalFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.daily_goal_fragment_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        Context context = getContext();
        if (view == null || context == null)
            return;

        int courseId = AppUtils.getCurrentCourseId(context);
        long studiedMillis = new StreakRepository().getDuration(context, courseId, AppUtils.getCurrentDayTime());
        int studied = (int) (studiedMillis / 60000L);
        int goal = AppPreferences.getSettings(context).resolveGoalCount(context);

        ((TextView) view.findViewById(R.id.dailyGoalTxt)).setText(getString(R.string.daily_goal_progress, studied, goal));
        ProgressBar bar = view.findViewById(R.id.dailyGoalProgress);
        bar.setMax(Math.max(goal, 1));
        bar.setProgress(Math.min(studied, goal));
    }
}
