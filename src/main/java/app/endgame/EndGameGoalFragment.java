/*
 * Grants and shows the daily-goal reward. onViewCreated reads AppID and gameType from the
 * arguments and looks up the reward for the current goal count through RemoteConfigHelper. On
 * first creation only, it adds that many flowers and records the goal time. It then plays or
 * freezes the Lottie animation, shows the reward and goal text, and binds share and continue.
 * Continue, the back key and a GameEvent of type 4 all lead to exitGame, which picks the way out
 * from appId and the host activity's type.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.turkish.R;
import com.norvotix.utils.RemoteConfigHelper;

import app.events.GameEvent;
import app.progress2.Settings2;
import app.progress3.BeeRewardDisplay;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EndGameGoalFragment extends Fragment {

    /**
     * Set in onViewCreated; the share handler casts it to AbstractActivity to reach its fragment
     * manager.
     */
    private Context context;
    /**
     * Both stay 0 when no arguments are passed; with arguments but no AppID key, appId becomes 2.
     * Together they choose the exit route in exitGame.
     */
    private int appId, gameType;
    /**
     * Loaded from AppPreferences in onViewCreated, and supplies the goal count for both the reward
     * lookup and the message.
     */
    private Settings2 gameProgress;


    public EndGameGoalFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_end_game_goal, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        if (context == null) return;

        if (getArguments() != null) {
            appId = getArguments().getInt("AppID", 2);
            gameType = getArguments().getInt("gameType");
        }

        gameProgress = AppPreferences.getSettings(getContext());
        int flowerReward = new RemoteConfigHelper().getDailyGoalReward(context, gameProgress.getGoalCount());

        // Flowers and the goal time are written only on first creation; a restored view shows the
        // reward without granting it again.
        if (savedInstanceState == null) {
            BeeRewardDisplay beeRewardDisplay = new BeeRewardDisplay();
            beeRewardDisplay.addFlowers(context, appId, flowerReward, 0);
            AppPreferences.setLastGoalTime(context);
        }

        LottieAnimationView lottieView = view.findViewById(R.id.lottieView);
        TextView flowersTxt = view.findViewById(R.id.flowersTxt);
        TextView messageTxt = view.findViewById(R.id.messageTxt);
        LinearLayout shareBtn = view.findViewById(R.id.shareBtn);
        LinearLayout continueBtn = view.findViewById(R.id.continueBtn);

        // With animations off, the view is fixed at frame 3 instead of playing.
        if (AppPreferences.isAppAnimationsEnabled(context)) {
            lottieView.playAnimation();
        } else {
            lottieView.setFrame(3);
        }

        flowersTxt.setText("+" + flowerReward);

        // The goal count shown here comes from resolveGoalCount, while the reward was looked up
        // with getGoalCount.
        String message = getResources().getString(R.string.dg_ga_me, String.valueOf(gameProgress.resolveGoalCount(context)), String.valueOf(flowerReward));
        messageTxt.setText(message);

        new ClickBinder(shareBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                Fragment fragment = new EndGameShareFragment();
                Bundle bundle = new Bundle();
                // The share screen receives GameID 31.
                bundle.putInt("GameID", 31);
                fragment.setArguments(bundle);

                FragmentManager manager = ((AbstractActivity) context).getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                // replace swaps out whatever is in popup_menu_container, and the transaction is
                // not added to the back stack.
                transaction.replace(R.id.popup_menu_container, fragment).commit();

                return false;
            }
        });

        new ClickBinder(continueBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                dismiss();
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
        // Guarded so that a repeated onStart does not register twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void dismiss() {
        exitGame();
    }

    /**
     * Cases traced: appId 1 with gameType 1 in an AbcActivity calls finishGame(-1, 0L); any other
     * appId 1 case in a RulesActivity calls finishRules(-1, 0L); appId other than 1 in a
     * wpActivity opens fragment 24 for appId; every remaining combination removes this fragment
     * from the host.
     */
    private void exitGame() {
        if (appId == 1) {
            if (gameType == 1 && getContext() instanceof AbcActivity) {
                ((AbcActivity) getContext()).finishGame(-1, 0L);
            } else if (getContext() instanceof RulesActivity) {
                ((RulesActivity) getContext()).finishRules(-1, 0L);
            } else {
                // Reached for appId 1 when the host is neither a matching AbcActivity nor a
                // RulesActivity, for example gameType 1 in some other activity.
                AppUtils.removeFragment((FragmentActivity) getContext(), this);
            }
        } else if (getContext() instanceof wpActivity) {
            ((wpActivity) getContext()).openNewFragment(appId, 24, -1, 1, true);
        } else {
            AppUtils.removeFragment((FragmentActivity) getContext(), this);
        }
    }
}
