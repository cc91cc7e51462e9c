/*
 * Builds the survey screen from nps_layout and adds the eleven score buttons in code. Every score
 * button and the close button lead into finishWith, which answers the hosting activity and closes
 * it. The fragment keeps no state of its own; each click carries only the score its listener
 * captured.
 */
package nps;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.norvotix.turkish.R;

import app.util.AppPreferences;

/**
 * The net-promoter survey: scores 0 to 10. The chosen score is stored (AppPreferences
 * getRatingValue reads it) and returned as NPSActivity's result code, which MainActivity
 * compares with the rating threshold before asking for a store review. Closing without a score
 * returns RESULT_CANCELED.
 */
public class NpsFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nps_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout scores = view.findViewById(R.id.npsScoreContainer);
        // The inclusive bound gives eleven buttons, scores 0 through 10.
        for (int i = 0; i <= 10; i++) {
            // The loop index is copied into a final local so each anonymous listener keeps its own
            // score; the fifth button always sends 4.
            final int score = i;
            TextView button = new TextView(view.getContext());
            button.setText(String.valueOf(score));
            button.setGravity(Gravity.CENTER);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWith(score);
                }
            });
            // Width 0 with weight 1 makes the eleven buttons share the row's width equally instead
            // of sizing to their digits.
            scores.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }

        view.findViewById(R.id.npsCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any negative value means no score; -1 takes the cancel branch of finishWith and
                // stores nothing.
                finishWith(-1);
            }
        });
    }

    public final void finishWith(int score) {
        Activity activity = getActivity();
        // A click can arrive after the fragment is detached; with no activity to answer, it
        // returns without storing a score.
        if (activity == null)
            return;

        if (score >= 0) {
            AppPreferences.getPreferences(activity).edit().putInt("pref_nps_rating", score).apply();
            // The score itself is the result code, so a tap on 7 stores 7 and the caller receives
            // resultCode 7.
            activity.setResult(score);
        } else {
            activity.setResult(Activity.RESULT_CANCELED);
        }
        activity.finish();
    }
}
