/*
 * Share screen of the more menu. A signed-in user sees the referral reward text and the count of
 * referred friends; anyone else sees the content area swapped for a sign-in layout. The share
 * button opens ShareAndEarnFragment over this one in moreContainerFrame, and when that fragment is
 * dismissed the back key is bound to this view again. markPendingRefresh sets a flag that makes
 * the next onViewCreated open that fragment at once, without animation.
 */
package app.menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvotix.turkish.R;
import com.norvotix.utils.RemoteConfigHelper;

import org.greenrobot.eventbus.EventBus;

import app.progress2.SettingsEvent;
import app.util.AppUtils;
import app.util.ClickBinder;
import app.util.AppPreferences;

public class ShareFragment extends BaseFragment {

    public Context context;
    /**
     * Set by markPendingRefresh and read only in onViewCreated. Nothing here clears it, so each
     * later view creation reopens the child.
     */
    public boolean pendingRefresh = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_menu_share_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // 16 is also the menu id passed to closeMenu on back and used in the child fragment's tag.
        setCurrentMenu(16);
        bindBackKey();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getHostActivity();

        LinearLayout mainButton = view.findViewById(R.id.shareButton);
        if (mainButton != null) {
            new ClickBinder(mainButton, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    openMenuFragment(true);
                    return false;
                }
            });
        }

        if (AppUtils.isSignedIn(context)) {
            bindLoggedInInfo(view);
        } else {
            // The sign-in layout replaces whatever contentParent held, and the share button's
            // label is set to the plain share text.
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (layoutInflater != null) {
                LinearLayout mainContainer = view.findViewById(R.id.contentParent);

                View childLayout = layoutInflater.inflate(R.layout.share_not_logged_layout, null, false);
                mainContainer.removeAllViewsInLayout();
                mainContainer.addView(childLayout);
                bindSignInButton(childLayout);

                TextView buttonText = view.findViewById(R.id.buttonShareTxt);
                if (buttonText != null)
                    buttonText.setText(getResources().getString(R.string.more_menu_item_share));
            }
        }

        if (pendingRefresh)
            openMenuFragment(false);
    }

    public final void bindLoggedInInfo(View container) {
        ImageView rewardImg = container.findViewById(R.id.iconImg);
        TextView rewardMessage = container.findViewById(R.id.messageLogged);
        String reward = new RemoteConfigHelper().getReferrerReward(context);
        TextView friendsTotal = container.findViewById(R.id.friendsCount);

        // The same reward string fills both placeholders of the message.
        rewardMessage.setText(getResources().getString(R.string.more_menu_share_earn_logged_message, reward, reward));

        int friendsCount = AppPreferences.getReferredTotalCount(context);

        // Only the icon is null-checked. The message and count views are used without a check.
        if (rewardImg != null)
            AppUtils.tintIcon(context, rewardImg.getDrawable());

        friendsTotal.setText(String.valueOf(friendsCount));
    }

    public final void openMenuFragment(boolean animated) {
        if (getHostActivity() != null) {
            ShareAndEarnFragment shareAndEarnFragment = new ShareAndEarnFragment();
            // animated is false only on the pending-refresh path; a button press passes true.
            shareAndEarnFragment.setAnimationsEnabled(animated);
            // The back handler and focus are put back on this view when the child is dismissed,
            // because bindBackKey runs again then.
            shareAndEarnFragment.setDismissCallback(new GoalPickerFragment.DismissListener() {
                @Override
                public void onDismiss() {
                    bindBackKey();
                }
            });

            // Added rather than replaced, so this fragment stays underneath the child.
            getHostActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.moreContainerFrame, shareAndEarnFragment, "tag_menu_16")
                    .commit();
        }
    }

    public final void bindSignInButton(View childLayout) {
        LinearLayout signInButton = childLayout.findViewById(R.id.signInBtn);

        if (signInButton != null) {
            new ClickBinder(signInButton, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    // Closes this menu first, then posts SettingsEvent(18) 300 ms later through a
                    // Handler.
                    closeMenu(16);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new SettingsEvent(18));
                        }
                    }, 300);

                    return false;
                }
            });
        }
    }

    public final void bindBackKey() {
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-up of back is consumed and closes menu 16. All other keys
                    // return false.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        closeMenu(16);

                        return true;
                    }

                    return false;
                }
            });
        }
    }

    public void markPendingRefresh() {
        pendingRefresh = true;
    }
}
