/*
 * Shows the end-of-game streak screen and leads on to the next screen. A loading animation plays
 * while StreakLayoutListener waits for the horizontal week list to be measured; StreakLoadCallback
 * then fills in the streak count, its text and the list. The back key, the continue button and a
 * type-4 GameEvent all call resumeGame, which picks the next screen from appId, gameType and the
 * host activity's class. The share button swaps an EndGameShareFragment into the popup container.
 * The fragment is registered on the default EventBus from onStart to onStop, so events reach it
 * only while it is started.
 */
package app.endgame;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;
import com.norvotix.utils.SpeedyLinearLayoutManager;

import app.events.GameEvent;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EndGameStreakFragment extends Fragment {
    /**
     * Set in onViewCreated and read by StreakLayoutListener and StreakLoadCallback, so it is null
     * until the view has been created.
     */
    public Context context;
    /**
     * Both stay 0 when no arguments are given. When arguments exist but lack AppID, appId becomes
     * 2. An appId of 0 or 2 takes the non-1 branch of resumeGame.
     */
    public int appId, gameType;


    public EndGameStreakFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_end_game_streak, container, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent event) {
        if (event != null) {
            switch (event.getType()) {
                // Only type 4 is acted on; any other event type is ignored.
                case 4:
                    resumeGame();
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The view can be null here, and the calls below need it.
        if (getView() == null) {
            return;
        }

        // The view has to be focusable and hold focus, or the key listener never receives the back
        // key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int event_key_code, KeyEvent event_Key) {
                // Only the key-up of back is consumed, so one press calls resumeGame once.
                // Returning true keeps the activity from handling back itself.
                if (event_Key.getAction() == android.view.KeyEvent.ACTION_UP &&
                        event_key_code == android.view.KeyEvent.KEYCODE_BACK) {
                    resumeGame();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when the same subscriber registers twice, so registration is skipped if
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


        context = getContext();

        // Without a context nothing below runs: no streak load is started and the buttons get no
        // handlers.
        if (context == null)
            return;

        if (getArguments() != null) {
            appId = getArguments().getInt("AppID", 2);
            gameType = getArguments().getInt("gameType");
        }

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        LottieAnimationView lottieView = view.findViewById(R.id.lottieView);
        LinearLayout shareBtn = view.findViewById(R.id.shareBtn);
        LinearLayout continueBtn = view.findViewById(R.id.continueBtn);
        TextView streakTxt = view.findViewById(R.id.streakTxt);
        TextView streakDescTxt = view.findViewById(R.id.streakDescTxt);
        LottieAnimationView progressLottie = view.findViewById(R.id.progressLottie);

        // Runs until StreakLoadCallback cancels and hides it.
        progressLottie.setAnimation("pizza_loading.json");
        progressLottie.playAnimation();
        progressLottie.setVisibility(View.VISIBLE);
        progressLottie.animate().alpha(1f).setDuration(350).start();

        recyclerView.setLayoutManager(new SpeedyLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // Shows a count of 0 until the loaded streak replaces it.
        streakDescTxt.setText(getResources().getString(R.string.str_st_pl, "0"));

        if (AppPreferences.isAppAnimationsEnabled(context)) {
            lottieView.playAnimation();
        } else {
            // With animations off, the animation is held on frame 3 instead of being played.
            lottieView.setFrame(3);
        }

        // The list's width is only known after layout, and the week items are sized from it. The
        // listener removes itself after its first call.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new StreakLayoutListener(
                        this,
                        recyclerView,
                        streakTxt,
                        streakDescTxt,
                        progressLottie
                )
        );

        new ClickBinder(shareBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                EndGameShareFragment shareFragment = new EndGameShareFragment();

                Bundle bundle = new Bundle();
                bundle.putInt("GameID", 30);
                shareFragment.setArguments(bundle);

                // Assumes the host is an AbstractActivity. commitAllowingStateLoss lets the swap
                // go through even after state was saved, though the swap may then be lost if the
                // activity is restored.
                FragmentTransaction transaction = ((AbstractActivity) context).getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                transaction.replace(R.id.popup_menu_container, shareFragment).commitAllowingStateLoss();

                return false;
            }
        });

        new ClickBinder(continueBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                resumeGame();
                return false;
            }
        });
    }


    /**
     * Example: appId 1 with gameType 1 in an AbcActivity loads the next game. appId 1 in a
     * RulesActivity, with any gameType, loads the next rule. appId 2 in a wpActivity opens a new
     * fragment with that appId. Every other pairing just removes this fragment from its host.
     */
    public final void resumeGame() {
        if (appId == 1) {
            if (gameType == 1 && getContext() instanceof AbcActivity) {
                ((AbcActivity) getContext()).loadNextGame(-1, 0);
            } else if (getContext() instanceof RulesActivity) {
                ((RulesActivity) getContext()).loadNextRule(-1, 0);
            } else {
                AppUtils.removeFragment((FragmentActivity) getContext(), this);
            }
        } else {
            if (getContext() instanceof wpActivity) {
                ((wpActivity) getContext()).openNewFragment(appId, 24, -1, 1, true);
            } else {
                AppUtils.removeFragment((FragmentActivity) getContext(), this);
            }
        }
    }
}
