package app.endgame;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvotix.turkish.R;

import app.base.BaseQuizFragment;
import app.progress3.BeeRewardDisplay;
import app.util.AppUtils;
import app.util.ClickBinder;

/**
 * End screen 35, shown when the flower total reaches the 20000 target that EndGameFlowersFragment
 * counts towards: the total with a full bar, then on to the chooser (23).
 */
public class ResultTwentyKFragment extends BaseQuizFragment {

    public int appId;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_result_twenty_k, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() == null) return;
        appId = getArguments() != null ? getArguments().getInt("AppID") : 0;

        // The flowers of this game plus the stored total, as on the flowers screen.
        int total = activityRef.get().getLocalFlowers() + new BeeRewardDisplay().getFlowerCounts(getContext())[0];
        ((TextView) view.findViewById(R.id.flowersTxt)).setText(total + " / 20000");

        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        AppUtils.animateProgress(progressBar, Math.min(1f, total / 20000f));

        new ClickBinder(view.findViewById(R.id.continueBtn), true).bind(v -> {
            continueGame();
            return false;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    continueGame();
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * The screen takes the place of the chooser after the end screen (EndGameFragment
     * updateGameResult), so it goes on to the chooser; back to 24 would show it again.
     */
    private void continueGame() {
        activityRef.get().openFragment(23, 1);
    }
}
