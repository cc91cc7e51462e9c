/*
 * Shows a rate-the-app prompt and records when it was shown. If the user agrees, it runs the Play
 * in-app review flow. It stores -1 as the rate value when the flow completes successfully. Every
 * route out of the prompt calls dismissRateDialog, which asks the host activity to open the next
 * screen: rate later, the back key, a type-4 GameEvent, a failed review request, and the end of
 * the review flow.
 */
package app.endgame;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norvotix.turkish.R;
import com.google.android.play.core.review.ReviewInfo;

import app.base.BaseQuizFragment;
import app.events.GameEvent;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EndGameRateFragment extends BaseQuizFragment {
    /**
     * The context is captured in onViewCreated and then used by the review callbacks, which run
     * later.
     */
    public Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_end_game_rate_app, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent event) {
        if (event != null && event.getType() == 4) {
            dismissRateDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is needed for the key listener to receive the back key. ACTION_UP is consumed so
        // the back press leads only to dismissRateDialog.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {

                            dismissRateDialog();
                            return true;
                        }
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

    @Override
    public void onStart() {
        super.onStart();
        // Registration is guarded because EventBus rejects a second registration of the same
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a context, no timestamp is stored and neither button gets a click handler. When
        // a context is present, the current time is saved as soon as the prompt appears, whichever
        // button is pressed later.
        if ((context = getContext()) != null) {
            AppPreferences.setEndGameRate(context, AppUtils.currentTimeMillis());
            LinearLayout rateAppBtn = view.findViewById(R.id.rateAppBtn);
            LinearLayout rateLaterBtn = view.findViewById(R.id.rateLaterBtn);

            new ClickBinder(rateAppBtn, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View v) {
                    ReviewManager manager = ReviewManagerFactory.create(context);
                    Task<ReviewInfo> request = manager.requestReviewFlow();
                    // requestReviewFlow runs asynchronously. The review UI can only be launched
                    // from its completion callback, once a ReviewInfo exists.
                    request.addOnCompleteListener(task -> launchReviewFlow(manager, task));
                    return false;
                }

                private void launchReviewFlow(ReviewManager manager, Task<ReviewInfo> task) {
                    if (task.isSuccessful()) {
                        ReviewInfo reviewInfo = task.getResult();
                        String msg = reviewInfo.describeContents() + " ";
                        // The launchReviewFlow call needs an Activity, so the context captured in
                        // onViewCreated must be one for this cast.
                        Task<Void> flow = manager.launchReviewFlow((Activity) context, reviewInfo);
                        flow.addOnCompleteListener(task2 -> finishRateFlow(task2));
                    } else {
                        // If the review request fails, the prompt is dismissed and the stored
                        // timestamp stays unchanged.
                        dismissRateDialog();
                        String msg = task.getException().getMessage() + " ";
                    }
                }

                // A completed review flow stops further rate prompts
                private void finishRateFlow(Task<Void> task) {
                    if (task.isSuccessful()) {
                        // Both outcomes reach dismissRateDialog below, so the user always leaves
                        // the prompt once the flow finishes.
                        AppPreferences.setEndGameRate(context, -1);
                        String msg = "onComplete " + task.getResult();
                    } else {
                        String msg = "onComplete error " + task.getException().getMessage();
                    }
                    dismissRateDialog();
                }
            });

            new ClickBinder(rateLaterBtn, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View v) {
                    // Rate later leaves the timestamp written in onViewCreated as the stored
                    // value.
                    dismissRateDialog();
                    return false;
                }
            });
        }
    }

    public final void dismissRateDialog() {
        // The host opens the next screen using this fragment's gameKind and screen code 23.
        activityRef.get().openNewFragment(gameKind, 23, -1, 1, true);
    }
}
