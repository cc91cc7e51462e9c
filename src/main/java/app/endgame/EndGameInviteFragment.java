/*
 * Shows the end-game invite prompt with the referrer reward from RemoteConfigHelper. onViewCreated
 * clears the per-session invite flag, fills the message and binds three buttons. Invite writes the
 * invite preference as false and shares a referral link for the signed-in user. No writes the same
 * preference and dismisses, and the don't-show row toggles the checkbox. The back key and a
 * GameEvent of type 4 also dismiss, which opens the next screen through openNewFragment for
 * gameKind.
 */
package app.endgame;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvotix.turkish.R;
import com.norvotix.utils.RemoteConfigHelper;

import app.base.BaseQuizFragment;
import app.events.GameEvent;
import app.signin.BaseSignInActivity;
import app.util.AppPreferences;
import app.util.ClickBinder;
import app.util.ReferralHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EndGameInviteFragment extends BaseQuizFragment {

    /**
     * Cached for the click handlers; if it is null here, setup stops.
     */
    private Context context;

    public EndGameInviteFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_end_game_invite, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        if (context == null) return;

        RemoteConfigHelper remoteConfigHelper = new RemoteConfigHelper();
        String reward = remoteConfigHelper.getReferrerReward(context);

        // Runs on every view creation, so each display of the prompt clears the session flag.
        AppPreferences.setEndGameInviteSession(context, false);

        LinearLayout dontShowBtn = view.findViewById(R.id.dontShowBtn);
        CheckBox dontShowBox = view.findViewById(R.id.don_tShowBox);
        LinearLayout inviteBtn = view.findViewById(R.id.inviteBtn);
        LinearLayout noBtn = view.findViewById(R.id.noBtn);
        TextView messageTxt = view.findViewById(R.id.messageTxt);

        // The same reward string fills both placeholders in the message.
        String message = getResources().getString(R.string.str_in_me, reward, reward);
        messageTxt.setText(message);

        new ClickBinder(dontShowBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                dontShowBox.toggle();
                return false;
            }
        });

        new ClickBinder(inviteBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                // Written before the share call, so the choice is stored before any sharing
                // starts.
                AppPreferences.setEndGameInvite(context, false);
                // The context is cast to BaseSignInActivity to get the current user's uid, ahead
                // of the instanceof check below; the invite button does not dismiss this screen.
                new ReferralHelper().shareReferralLink(context, ((BaseSignInActivity) context).getCurrentUser().getUid(), false);
                if (context instanceof BaseSignInActivity) {
                    ((BaseSignInActivity) context).logShare("Share and Earn");
                }
                return false;
            }
        });

        new ClickBinder(noBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View v) {
                // Writes the same preference as the invite path, then moves on to the next screen.
                AppPreferences.setEndGameInvite(context, false);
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
        // Registers at most once per start.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops type-4 events from reaching the fragment while it is stopped.
        EventBus.getDefault().unregister(this);
    }

    private void dismiss() {
        continueGame();
    }

    private void continueGame() {
        activityRef.get().openNewFragment(gameKind, 24, -1, 1, true);
    }
}
