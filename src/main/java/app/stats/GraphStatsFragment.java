/*
 * Shows a statistics graph for one app and period, with a summary of the best score and the
 * longest time. onViewCreated reads the app and period from the arguments, hides the summary and
 * starts a loading animation. Without user progress it shows default stats at once; otherwise a
 * StatsLoaderTask loads them and calls showGraph from its callback. showGraph passes the records
 * to the graph view and to showBestResult, which stops the animation and fills the summary.
 * showGraph relies on rootView and context, which onViewCreated sets first.
 */
package app.stats;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.turkish.R;
import com.norvotix.widgets.graphPerformance.GraphView;
import com.google.firebase.perf.metrics.Trace;

import app.loader.StatsLoaderTask;
import app.perf.PerformanceTracer;
import app.progress.ScoreRecord;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class GraphStatsFragment extends Fragment {
    public Context context;
    public View rootView;
    public GraphView graphView;
    /**
     * Picks both the loader's data and the best-result string; values outside 0 to 3 leave that
     * text as the layout sets it.
     */
    public int appId;
    /**
     * Replaced by the "field" argument when arguments exist, which also defaults to 5; passed to
     * the loader and graph, and chooses the time label.
     */
    public int fieldType = 5;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.graph_stats_tab_layout, container, false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onResume() {
        new StringBuilder().append("onResume AppID: ").append(appId);
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace graphStatsTab = PerformanceTracer.startTrace("graphStatsTab");


        super.onViewCreated(view, savedInstanceState);

        this.rootView = view;
        context = this.getContext();

        graphView = view.findViewById(R.id.graphView);
        if (this.getArguments() != null) {
            appId = this.getArguments().getInt("AppID");
            fieldType = this.getArguments().getInt("field", 5);
        }

        LinearLayout descriptionContainer = view.findViewById(R.id.descriptionContainer);
        // Stays hidden until showBestResult reveals it with filled-in text.
        descriptionContainer.setVisibility(View.INVISIBLE);

        LottieAnimationView lottieAnimationView = view.findViewById(R.id.loadingLottie);
        if (lottieAnimationView != null) {
            lottieAnimationView.setAnimation("pizza_loading.json");
            lottieAnimationView.playAnimation();
        }

        // No progress means no background work: default stats are drawn during view creation.
        if (!AppUtils.hasUserProgress(context)) {
            StatsLoaderTask statsLoaderTask = new StatsLoaderTask(context);
            showGraph(statsLoaderTask.getDefaultStats());
        } else {
            StatsLoaderTask task = new StatsLoaderTask(context, appId, fieldType);
            task.setResultCallback(new StatsLoaderTask.ResultCallback() {
                @Override
                public void onResult(ArrayList<ScoreRecord> result) {
                    new StringBuilder().append("onResult AppID: ").append(appId).append(", field: ").append(fieldType);
                    showGraph(result);
                }
            });
            task.execute();
        }

        graphStatsTab.stop();
    }


    /**
     * Both maxima start at 0, so all-negative scores report 0 and null stats give {0, 0}.
     * showBestResult shows index 0 (score) and index 1 (minutes).
     */
    public final float[] computeMaxValues(ArrayList<ScoreRecord> stats) {
        float[] max = new float[2];
        if (stats != null) {
            for (ScoreRecord record : stats) {
                max[0] = Math.max(record.score, max[0]);
                max[1] = Math.max(record.progress, max[1]);
            }
        }
        return max;
    }

    public final void showGraph(ArrayList<ScoreRecord> stats) {
        // Without a graph view, neither graph nor summary appears and the loading animation keeps
        // playing.
        if (graphView != null) {
            LinearLayout controllerContainer = rootView.findViewById(R.id.controllerContainer);
            graphView.displayStats(appId, stats, controllerContainer, fieldType);
            showBestResult(stats);
        }
    }


    public final void showBestResult(ArrayList<ScoreRecord> allStats) {
        LottieAnimationView lottie = rootView.findViewById(R.id.loadingLottie);
        if (lottie != null) {
            if (lottie.isAnimating()) {
                lottie.cancelAnimation();
            }
            lottie.setVisibility(View.GONE);
        }

        Resources resources = context.getResources();
        LinearLayout itemContainer = rootView.findViewById(R.id.descriptionContainer);
        TextView description = rootView.findViewById(R.id.itemsTxt);
        itemContainer.setVisibility(View.VISIBLE);


        float[] maxValues = computeMaxValues(allStats);

        // The best score is truncated to an int, so 87.9 shows as 87, and is colored through an
        // HTML font tag that fromHtml renders.
        String strMax = "<font color=#F4A61F>" + (int) maxValues[0] + "</font>";
        switch (appId) {
            case 0: {
                description.setText(AppUtils.fromHtml(resources.getString(R.string.stats_best_result_letters, strMax)));
                break;
            }
            case 1: {
                description.setText(AppUtils.fromHtml(resources.getString(R.string.stats_best_result_rules, strMax)));
                break;
            }
            case 2: {
                description.setText(AppUtils.fromHtml(resources.getString(R.string.stats_best_result_words, strMax)));
                break;
            }
            case 3: {
                description.setText(AppUtils.fromHtml(resources.getString(R.string.stats_best_result_phrases, strMax)));
                break;
            }
        }
        TextView timeText = rootView.findViewById(R.id.itemsTimeTxt);
        // The records are the periods of the tab (fieldType: day, week or month), so the longest is one period's.
        int timeLabel = fieldType == Calendar.WEEK_OF_YEAR ? R.string.stats_best_time_week : fieldType == Calendar.MONTH ? R.string.stats_best_time_month : R.string.stats_best_time;
        // Any fieldType other than WEEK_OF_YEAR or MONTH, including the default 5, gets the plain
        // time label; the minutes are formatted by GraphView.formatMinutes.
        timeText.setText(AppUtils.fromHtml(resources.getString(timeLabel, "<font color=#F4A61F>" + GraphView.formatMinutes(maxValues[1]) + "</font>")));
    }
}
