/*
 * Shows the end screen of the favourites game: a bee animation, a message, a question and a row of
 * buttons fade in one after another, and any bees earned are added once. The on-screen back button
 * and the system back key post the same GameEvent on the EventBus, while the learn button asks the
 * host wpActivity to resetGame.
 */
package app.vocabulary;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;
import com.google.firebase.perf.metrics.Trace;

import app.base.BaseQuizFragment;
import app.progress3.BeeRewardDisplay;
import app.util.ClickBinder;

import app.perf.PerformanceTracer;

import app.events.GameEvent;

import app.animation.FadeAnimator;

import org.greenrobot.eventbus.EventBus;

public class FavoriteEndGameFragment extends BaseQuizFragment {

    /**
     * Bees earned in the round, read from the "localBees" argument and 0 when it is absent.
     */
    public int bees;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.favorite_end_game_vocabulary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace t = PerformanceTracer.startTrace("EndGameFragmentFavorite");
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            bees = getArguments().getInt("localBees", 0);
        }

        LottieAnimationView beeEmo = view.findViewById(R.id.beeEmoImage);
        TextView messageTxt = view.findViewById(R.id.messageTxt);
        TextView questionTxt = view.findViewById(R.id.questionTxt);

        LinearLayout buttonsContainer = view.findViewById(R.id.buttonsContainer);
        LinearLayout backBtn = view.findViewById(R.id.backBtn);
        LinearLayout learnBtn = view.findViewById(R.id.learnBtn);

        // Only on first creation, so recreation neither replays the fades nor adds the bees a
        // second time.
        if (savedInstanceState == null) {
            // Each view gets the same first value and a second value 250 larger than the previous
            // view's, so they appear in turn.
            new FadeAnimator().fadeIn(beeEmo, 250L, 250L);
            new FadeAnimator().fadeIn(messageTxt, 250L, 500L);
            new FadeAnimator().fadeIn(questionTxt, 250L, 750L);
            new FadeAnimator().fadeIn(buttonsContainer, 250L, 1000L);

            // addFlowers runs only for a positive count; zero bees adds nothing.
            if (bees > 0) new BeeRewardDisplay().addFlowers(getHostActivity(), gameId, 0, bees);
        }

        new ClickBinder(backBtn, true)
                .bind(new ClickBinder.ClickCallback() {
                    @Override
                    public boolean onClick(View v) {
                        // Posts a GameEvent with gameId, gameMode and 1, the same event the back
                        // key sends in onResume.
                        EventBus.getDefault().post(new GameEvent(gameId, gameMode, 1));
                        return false;
                    }
                });

        new ClickBinder(learnBtn, true)
                .bind(new ClickBinder.ClickCallback() {
                    @Override
                    public boolean onClick(View v) {
                        ((wpActivity) activityRef.get()).resetGame();
                        return false;
                    }
                });

        t.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Reacting only on ACTION_UP sends one event per back press, and returning
                    // true keeps the host from also handling back.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        EventBus.getDefault().post(new GameEvent(gameId, gameMode, 1));
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
