/*
 * Shows end-game flower progress: the host's local flowers plus a count from BeeRewardDisplay,
 * measured against a fixed target of 20000. onViewCreated builds a message with two inline icons,
 * animates a progress bar to the ratio and binds the continue button. The back key and a GameEvent
 * of type 4 both call dismiss, which opens the next screen through openNewFragment for gameKind.
 * EventBus registration lasts from onStart to onStop.
 */
package app.endgame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;

import app.base.BaseQuizFragment;
import app.events.GameEvent;
import app.progress3.BeeRewardDisplay;
import app.util.AppUtils;
import app.util.ClickBinder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EndGameFlowersFragment extends BaseQuizFragment {

    public EndGameFlowersFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_end_game_flowers, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() == null) return;

        TextView messageTxt = view.findViewById(R.id.messageTxt);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        TextView startTxt = view.findViewById(R.id.startTxt);
        TextView endTxt = view.findViewById(R.id.endTxt);
        LinearLayout continueBtn = view.findViewById(R.id.continueBtn);

        // activityRef comes from BaseQuizFragment, and its host supplies the current flower count.
        int currentTokens = activityRef.get().getLocalFlowers();
        BeeRewardDisplay beeRewardDisplay = new BeeRewardDisplay();
        int[] progressData = beeRewardDisplay.getFlowerCounts(getContext());
        // Only the first element of the returned array is used.
        int beesLeft = progressData[0];

        // For example, 1200 local flowers and 300 from progressData[0] give 1500.
        int startProgress = currentTokens + beesLeft;
        int loop = 20000;

        // A '#' and an '@' are appended to the two numbers as markers, and the spans below replace
        // them with icons.
        String fullMessage = getResources().getString(R.string.eg_f_m, (startProgress + "#"), (loop + "@"));
        SpannableStringBuilder ssb = new SpannableStringBuilder(fullMessage);

        Bitmap imageTmp = BitmapFactory.decodeResource(getResources(), 2131231829);
        // indexOf returns the first occurrence of each marker in the formatted string.
        int aIndex = fullMessage.indexOf("#");
        int bIndex = fullMessage.indexOf("@");

        // Each span covers exactly one marker character and draws the same bitmap in its place.
        ssb.setSpan(new ImageSpan(getContext(), imageTmp), aIndex, aIndex + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ssb.setSpan(new ImageSpan(getContext(), imageTmp), bIndex, bIndex + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        messageTxt.setText(ssb, TextView.BufferType.SPANNABLE);

        // Reset to zero first so the animation starts from empty.
        progressBar.setProgress(0);
        // Float division gives a fraction; for example, 1500 / 20000 = 0.075, and a count above
        // the target gives more than 1.
        float progressNew = ((float) startProgress / (float) loop);
        AppUtils.animateProgress(progressBar, progressNew);
        startTxt.setText(String.valueOf(startProgress));
        endTxt.setText(String.valueOf(loop));


        new ClickBinder(continueBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                ((wpActivity) activityRef.get()).openFragment(24, 1);
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View arg0, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        dismiss();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent gameEvent) {
        if (gameEvent != null && gameEvent.getType() == 4) {
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The isRegistered check stops a repeated onStart from registering twice, which EventBus
        // rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here stops type-4 events from calling dismiss while the fragment is
        // stopped.
        EventBus.getDefault().unregister(this);
    }

    private void dismiss() {
        continueGame();
    }

    private void continueGame() {
        activityRef.get().openNewFragment(gameKind, 24, -1, 1, true);
    }
}
