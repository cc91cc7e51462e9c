/*
 * Shows an editable profile: the avatar from big.png in the app's files directory, and two stored
 * names from AppPreferences. Tapping the avatar or a name row opens EditPhotoDialog or
 * EditNameDialog. Name dialogs report back through one shared OnDoneListener, and this fragment
 * then re-reads both names from AppPreferences. Both the header back button and the hardware back
 * key go through finishEdit, which removes the fragment and restores the bottom navigation. When
 * the view is torn down, the fragment under the profile tag is told to refresh, so it shows
 * whatever changed here.
 */
package app.account;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;
import com.norvotix.widgets.textview.TextViewCustom;

import java.io.File;

import app.util.AppPreferences;
import app.util.AppUtils;

public class EditProfileFragment extends Fragment {

    /**
     * These four views are assigned in initViews and stay null until onViewCreated runs;
     * updateAvatar returns early while avatarImage is still null.
     */
    public TextViewCustom userNameText;
    public TextViewCustom userNickNameText;
    public ImageView avatarImage;
    public ImageView avatarFrontImage;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.performace_edit_profile_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        initViews(view);
    }

    @Override
    public void onDestroyView() {
        // Before this view goes away, the fragment under the profile tag is refreshed so it shows
        // any edited name or avatar. The casts assume the host is MainActivity and that the tagged
        // fragment is a ProfileFragment.
        if (getActivity() != null) {
            Fragment f = (((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("performance_profile_fragment_tag"));
            if (f != null) {
                ((ProfileFragment) f).refreshProfile();
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The key listener is bound on every resume, so the root view takes focus again each time
        // the fragment comes back to the front.
        bindBackKeyListener();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebinding is posted 150 ms later rather than done at once. If the view is gone by then,
        // bindBackKeyListener does nothing because it checks getView first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bindBackKeyListener();
            }
        }, 150);
    }

    public void bindBackKeyListener() {
        // The root view is made focusable in touch mode and given focus because a
        // View.OnKeyListener only receives keys sent to the focused view. Acting only on ACTION_UP
        // closes the screen once per press, not on both down and up. Returning true consumes the
        // key, so back is not also handled elsewhere.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == 4) { //check if back is pressed
                            finishEdit();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * This is the single exit path for both the back button and the back key. It does nothing once
     * the fragment is detached, since both steps need the host activity.
     */
    public final void finishEdit() {
        if (getActivity() != null) {
            AppUtils.removeFragment(getActivity(), this);
            ((MainActivity) getActivity()).showBottomNavigation();
        }
    }

    public final void initViews(View view) {
        RelativeLayout backImageView = view.findViewById(R.id.backButton);
        backImageView.setOnClickListener(view1 -> finishEdit());

        userNameText = view.findViewById(R.id.user_name_edit);
        userNickNameText = view.findViewById(R.id.user_nick_name_edit);
        avatarImage = view.findViewById(R.id.user_avatar);
        avatarFrontImage = view.findViewById(R.id.user_avatar_front);

        // The front image layer takes the tap that opens the photo dialog.
        avatarFrontImage.setOnClickListener(view12 -> {
            EditPhotoDialog dialog = new EditPhotoDialog(getActivity());
            dialog.show(true);
        });

        updateAvatar();

        // userNameText is filled from the stored nick name and userNickNameText from the stored
        // normal name. updateUserInfo uses the same pairing, so a change must be made in both
        // places.
        userNameText.setText(AppPreferences.getUserNickName(getActivity()));
        userNickNameText.setText(AppPreferences.getUserNormalName(getActivity()));

        // One listener serves both name dialogs. After either closes, updateUserInfo reloads both
        // fields, so the listener never needs to know which name changed.
        EditNameDialog.OnDoneListener doneListener = () -> updateUserInfo();

        LinearLayout layoutUserName = view.findViewById(R.id.layout_user_name_edit);
        layoutUserName.setOnClickListener(view13 -> {
            EditNameDialog editDialog = new EditNameDialog(getActivity());
            editDialog.setCallback(doneListener);
            // The two rows differ only in the argument passed to show: 1 here and 2 for the row
            // below.
            editDialog.show(1);
        });

        LinearLayout layoutUserNickName = view.findViewById(R.id.layout_user_nick_name_edit);
        layoutUserNickName.setOnClickListener(view14 -> {
            EditNameDialog editDialog = new EditNameDialog(getActivity());
            editDialog.setCallback(doneListener);
            editDialog.show(2);
        });
    }

    public final void updateAvatar() {
        if (avatarImage != null && getActivity() != null) {
            // When big.png exists, it is decoded into avatarImage and the front layer gets one
            // drawable. Otherwise avatarImage is cleared with resource 0 and the front layer gets
            // a different drawable.
            File imgFile = new File(getActivity().getFilesDir().getAbsolutePath() + "/big.png");
            if (imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(getActivity().getFilesDir().getAbsolutePath() + "/big.png");
                this.avatarImage.setImageBitmap(myBitmap);
                this.avatarFrontImage.setImageResource(2131232121);
            } else {
                this.avatarImage.setImageResource(0);
                this.avatarFrontImage.setImageResource(2131232123);
            }
        }
    }

    /**
     * Re-reads both sources this screen shows, the avatar file and the stored names, for callers
     * that changed either one.
     */
    public void refreshData() {
        updateAvatar();
        updateUserInfo();
    }

    public void updateUserInfo() {
        // Skipped when the fragment is detached or its activity is finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            userNameText.setText(AppPreferences.getUserNickName(getActivity()));
            userNickNameText.setText(AppPreferences.getUserNormalName(getActivity()));
        }
    }
}
