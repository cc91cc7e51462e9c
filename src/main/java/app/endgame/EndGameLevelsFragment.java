/*
 * Shows the end-of-levels screen with the available word or phrase count, an unlock action, a
 * keep-free action, a "don't show again" toggle and a next action. Every exit route (next button,
 * back key, a left swipe, or a type-4 GameEvent) ends in navigateNext, which asks the host
 * activity to open the following screen. The keep-free button does not navigate directly: it posts
 * a type-4 GameEvent, which this fragment receives while it is registered between onStart and
 * onStop. The unlock button starts a ProgressTask and, half a second later, posts a Step(3) event.
 */
package app.endgame;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.base.BaseQuizFragment;
import compat.DrawableLoader;
import app.events.GameEvent;
import app.progress2.Step;
import app.progress3.ProgressTask;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EndGameLevelsFragment extends BaseQuizFragment {

    public View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_end_game_levels, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent event) {
        // Type 4 is the same event the keep-free button posts, so that button navigates through
        // this handler.
        if (event != null && event.getType() == 4) {
            navigateNext();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The back key only reaches this listener when the root view holds focus, so it is made
        // focusable in touch mode and given focus first. Acting on ACTION_UP and returning true
        // keeps the back press from also being handled by the activity.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {

                            navigateNext();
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
        // EventBus throws if the same subscriber registers twice, so registration is skipped when
        // it is already in place.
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

        rootView = view;
        LinearLayout unlockButton = view.findViewById(R.id.unlockButton);
        TextView topText = view.findViewById(R.id.topText);
        TextViewCustom bottomText = view.findViewById(R.id.bottomText);
        LinearLayout dontShowBtn = view.findViewById(R.id.dontShowBtn);
        CheckBox dontShowBox = view.findViewById(R.id.don_tShowBox);
        LinearLayout nextBtn = view.findViewById(R.id.next_btn);
        ImageView nextIcon = view.findViewById(R.id.nextIcon);
        LinearLayout keepFreeBtn = view.findViewById(R.id.keepFreeBtn);

        // gameKind 2 reads the words count; every other gameKind reads phrases.
        int count = AppPreferences.getAvailableResource(getContext(), gameKind == 2 ? "words" : "phrases" );
        // The count is passed as a string argument into the top text resource. For example, 150
        // available words with gameKind 2 fills the words variant with "150".
        topText.setText(getResources().getString(gameKind == 2 ? R.string.vocabulary_end_game_levels_words_top_text : R.string.vocabulary_end_game_levels_phrases_top_text, String.valueOf(count)));


//set bottom text
        String hex = getResources().getString(R.color.text_type_0_color);
        // The color resource is read as a string and placed in an HTML font tag, so the subscribe
        // line shows in that color on its own line under the message.
        bottomText.setTextHtml(getResources().getString(R.string.vocabulary_end_game_levels_bottom_message) + "<br>" + "<font color='" + hex + "'>" + getResources().getString(R.string.vocabulary_end_game_levels_bottom_subscribe_text) + "</font>");

        nextIcon.setBackgroundResource(2131232012);

        // The completedGames list is copied before it is handed to the task, so later changes to
        // the fragment's list do not reach the running task.
        new ClickBinder(unlockButton, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                (new ProgressTask(getActivity(), AppUtils.getCurrentCourseId(getContext()), new ArrayList<>(completedGames), gameMode)).execute();
                ((wpActivity) activityRef.get()).onUnlockStarted();
                // The Handler is created on the UI thread, so the Step(3) post runs there about
                // 500 ms after onUnlockStarted.
                new Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                EventBus.getDefault().post(new Step(3));
                            }
                        },
                        500);
                return false;
            }
        });

        new ClickBinder(keepFreeBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                EventBus.getDefault().post(new GameEvent(gameId, 4));
                return false;
            }
        });


        if (getContext() != null) {
            dontShowBox.setButtonDrawable(DrawableLoader.getDrawable(getContext(), R.drawable.check_box_levels_drawable));
        }
        new ClickBinder(dontShowBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                // The checkbox is toggled here by hand because a click on the surrounding row does
                // not reach the box. The stored flag is the inverse of the box, so a checked
                // "don't show" box saves false.
                dontShowBox.setChecked(!dontShowBox.isChecked());
                AppPreferences.setEndGameLevel(getContext(), !dontShowBox.isChecked());
                return false;
            }
        });
        // A direct tap on the box has already flipped its state by the time onClick runs, so only
        // the inverse needs saving.
        dontShowBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferences.setEndGameLevel(getContext(), !dontShowBox.isChecked());
            }
        });

        new ClickBinder(nextBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                navigateNext();
                return false;
            }
        });


        rootView.setOnTouchListener(new SwipeTouchListener());
    }

    // Lets the user swipe the view to the left to leave the screen
    public class SwipeTouchListener implements View.OnTouchListener{

        /**
         * x holds the offset between the view's x and the raw touch x, taken at ACTION_DOWN. lX
         * holds the leftmost x reached in the current gesture. oX holds the view's starting screen
         * x. isAO becomes true when a move does not go further left.
         */
        public float x = 0;
        public float lX = 0;
        public float oX = 0;
        public boolean isAO = false;

        @Override
        public boolean onTouch( View v, MotionEvent event) {
            String msg = "" + event.getAction() + " ";
            int eventAction = event.getAction();

            // oX is read once, on the first touch. A view that really sits at screen x 0 re-reads
            // it on each touch.
            if (oX == 0) {
                int loc[] = new int[2];
                v.getLocationOnScreen(loc);
                oX = loc[0];
            }

            // Cx is where the view's left edge would be for this touch. For example, a down at raw
            // 300 with view x 0 gives x = -300, and a move to raw 250 gives Cx = -50.
            float Cx = event.getRawX() + x;
            switch (eventAction) {

                case MotionEvent.ACTION_DOWN:
                    isAO = false;
                    lX = v.getX();
                    x = (v.getX() - event.getRawX());
                    return true;

                case MotionEvent.ACTION_MOVE:
                    msg += "" + Cx + " " + lX;
                    // Only moves that go further left than any earlier point drag the view. Moving
                    // back right just sets isAO and leaves the view where it is.
                    if (Cx < lX) {
                        isAO = false;
                        lX = Cx;
                        rootView.animate()
                                .x(Cx)
                                .setDuration(0)
                                .start();
                    } else {
                        isAO = true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // isAO is reset on ACTION_DOWN, so a gesture whose last move went left counts
                    // as a swipe. A tap with no move also counts, and leads to navigateNext.
                    if (!isAO) {
                        rootView.animate()
                                .x(-1000f)
                                .setDuration(500)
                                .setInterpolator(new LinearInterpolator())
                                .start();
                        navigateNext();
                        return true;
                    }
            }

            // Events that leave the switch without returning, such as each move or an up after a
            // rightward move, animate the view back to oX over 500 ms and are reported as not
            // consumed.
            rootView.animate()
                    .x(oX)
                    .setDuration(500)
                    .start();

            return false;
        }
    }



    public final void navigateNext() {
        // The id (201 for gameKind 2, otherwise 301) is written to both gameId and circleGameId
        // before the host opens the next fragment, so that fragment can read them.
        gameId = gameKind == 2? 201 : 301;
        circleGameId = gameId;
        activityRef.get().openNewFragment(gameKind, 24, -1, 1, true);
    }
}
