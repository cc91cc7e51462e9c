/*
 * Shows the user's profile: the avatar from big.png, names and email from AppPreferences, and an
 * icon chosen by the stored sign-in type. From here the user can sign out after a confirmation
 * dialog, or open EditProfileFragment on top of the content container. When the host reports
 * isSignedInUser, the user can also reload the Firebase user, resend email verification or ask to
 * change the email. These actions reach the rest of the app through the host BaseSignInActivity
 * and EventBus MessageEvents. refreshProfile repeats the name, avatar and signed-in parts of
 * initViews, and EditProfileFragment calls it when it closes.
 */
package app.account;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

import com.google.firebase.auth.FirebaseUser;
import dialogs.MessageDialog;
import app.events.MessageEvent;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import app.signin.BaseSignInActivity;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickBinder;

public class ProfileFragment extends Fragment {

    /**
     * notVerifiedContainer is assigned only on the isSignedInUser branch of initViews, so
     * refreshProfile null-checks it and refreshButton before use.
     */
    public View refreshButton;
    public LinearLayout notVerifiedContainer;
    public TextView userNameView;
    public TextView nickNameView;
    public ImageView profileImage;
    public ImageView profileImageFront;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.performace_profile_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        initViews(view);
    }

    /**
     * Maps each stored sign-in type from 1 to 7 to its own drawable id. Any other value returns
     * -1, which initViews still passes to setImageResource.
     */
    public final int getAccountIconRes() {
        switch (AppPreferences.getUserSignInType(getActivity())) {
            case 1:
                return 2131231976;
            case 2:
                return 2131232400;
            case 3:
                return 2131231845;
            case 4:
                return 2131231741;
            case 5:
                return 2131231944;
            case 6:
                return 2131231847;
            case 7:
                return 2131230840;
        }
        return -1;
    }

    public final void initViews(View view) {
        profileImage = view.findViewById(R.id.profile_image_view);
        profileImageFront = view.findViewById(R.id.profile_image_view_front);
        ImageView userNameImage = view.findViewById(R.id.profile_user_name_image);
        userNameView = view.findViewById(R.id.profile_user_name);
        nickNameView = view.findViewById(R.id.profile_user_name_v2);
        ImageView emailImage = view.findViewById(R.id.profile_user_email_image);
        TextView emailView = view.findViewById(R.id.profile_user_email);

        // The results are tested with isEmpty without null checks, so these getters must return an
        // empty string, not null, when a value is unset.
        String userName = AppPreferences.getUserNickName(getActivity());
        String nickName = AppPreferences.getUserNormalName(getActivity());
        String email = AppPreferences.getUserMail(getActivity());

        // Uses the same avatar file as EditProfileFragment. When big.png exists, the decoded
        // bitmap is shown with the front overlay visible. Otherwise a fixed drawable is shown and
        // the overlay is removed from layout.
        File imgFile = new File(getActivity().getFilesDir().getAbsolutePath() + "/big.png");
        if (imgFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(getActivity().getFilesDir().getAbsolutePath() + "/big.png");
            this.profileImage.setImageBitmap(myBitmap);
            profileImageFront.setVisibility(View.VISIBLE);
        } else {
            this.profileImage.setImageResource(2131232122);
            profileImageFront.setVisibility(View.GONE);
        }

        if (userName.isEmpty()) {
            userNameView.setVisibility(View.GONE);
        } else {
            userNameView.setText(userName);
        }

        // An empty normal name starts a nick-name request through AppUtils instead of showing a
        // blank handle. A non-empty name is shown with an @ prefix, so "sam" becomes "@sam".
        if (nickName.isEmpty()) {
            AppUtils.requestNickName(getActivity());
        } else {
            nickNameView.setText("@" + nickName);
        }

        if (email.isEmpty()) {
            emailView.setVisibility(View.GONE);
        } else {
            emailView.setText(email);
        }

        // The provider icon goes beside the user name only when there is a name and no email. In
        // every other case, including both being empty, it goes beside the email row, even if that
        // row was hidden above.
        if (!userName.isEmpty() && email.isEmpty()) {
            userNameImage.setImageResource(getAccountIconRes());
        } else {
            emailImage.setImageResource(getAccountIconRes());
        }

        LinearLayout signOutLayout = view.findViewById(R.id.profile_user_sign_out);
        new ClickBinder(signOutLayout, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                // Sign-out happens only from the dialog's left button, which carries the yes
                // label; the right button just closes with false.
                MessageDialog messageDialog = new MessageDialog(getContext());
                messageDialog.showSimple(
                        getResources().getString(R.string.sign_out_dialog_title),
                        getResources().getString(R.string.sign_out_dialog_message),
                        getResources().getString(R.string.sign_out_dialog_button_yes),
                        getResources().getString(R.string.sign_out_dialog_button_no),
                        false);

                messageDialog.setListeners(new MessageDialog.ButtonListener() {
                    @Override
                    public boolean onLeftClick() {
                        if (getActivity() != null) {
                            ((BaseSignInActivity) getActivity()).signOutUser();
                        }

                        return false;
                    }

                    @Override
                    public boolean onRightClick() {
                        return false;
                    }
                });

                return false;
            }
        });

        LinearLayout editLayout = view.findViewById(R.id.profile_user_edit);
        new ClickBinder(editLayout, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                if (getActivity() != null) {
                    // The editor is added on top of this fragment, not in its place, so this
                    // fragment stays alive and EditProfileFragment can find it by tag to call
                    // refreshProfile. commitAllowingStateLoss lets the add go through even after
                    // state has been saved.
                    FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                    trans.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
                    trans.add(R.id.CoursesContentContainer, new EditProfileFragment(), "performance_edit_profile_fragment_tag").commitAllowingStateLoss();

                    // The bottom navigation is hidden 200 ms after the commit. The runnable checks
                    // getActivity again because the fragment may be detached by then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideBottomNavigation();
                            }
                        }
                    }, 200);
                }

                return false;
            }
        });

        refreshButton = view.findViewById(R.id.profile_refresh_button);

        // The refresh button and the verification block are set up only when isSignedInUser is
        // true. Otherwise only the refresh button is hidden, and the verification container keeps
        // the visibility set in its layout.
        if (getActivity() != null && ((BaseSignInActivity) getActivity()).isSignedInUser()) {
            refreshButton.setVisibility(View.VISIBLE);
            new ClickBinder(refreshButton, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    // This check calls isUserSignedIn, a different method from the isSignedInUser
                    // check that showed the button. Once the Firebase reload completes,
                    // MessageEvent 104 is posted on the default EventBus whether or not the task
                    // succeeded, because onComplete never inspects it.
                    if (getActivity() != null && ((BaseSignInActivity) getActivity()).isUserSignedIn()) {
                        FirebaseUser user = ((BaseSignInActivity) getActivity()).getCurrentUser();
                        if (user != null) {
                            user.reload().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    EventBus.getDefault().post(new MessageEvent(104));
                                }
                            });
                        }
                    }
                    return false;
                }
            });

            notVerifiedContainer = view.findViewById(R.id.not_verified_email_container);
            notVerifiedContainer.setVisibility(View.VISIBLE);

            TextView verificationTextLabel = view.findViewById(R.id.not_verified_email_text);
            // The label is two string resources joined by a newline.
            verificationTextLabel.setText(getResources().getString(R.string.n_p_s1_a) + "\n" + getResources().getString(R.string.n_p_s1_b));

            LinearLayout verificationResend = view.findViewById(R.id.verify_email_resend);
            new ClickBinder(verificationResend, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    // Resend uses the email read when the view was built. A stored email that
                    // changes later is not picked up until initViews runs again.
                    if (getActivity() != null) {
                        ((BaseSignInActivity) getActivity()).requestEmailVerification(email, true, true);
                    }
                    return false;
                }
            });

            LinearLayout verificationChangeEmail = view.findViewById(R.id.verify_email_change);
            new ClickBinder(verificationChangeEmail, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {
                    // This fragment does not change the email itself; it posts MessageEvent 12 for
                    // an EventBus subscriber to act on.
                    EventBus.getDefault().post(new MessageEvent(12));
                    return false;
                }
            });

        } else {
            this.refreshButton.setVisibility(View.GONE);
        }

    }

    /**
     * Unlike initViews, an empty user name is set as empty text instead of hiding the view. An
     * empty normal name keeps the old handle shown and requests no new one.
     */
    public void refreshProfile() {
        if (getActivity() != null) {
            userNameView.setText(AppPreferences.getUserNickName(getActivity()));
            String nickName = AppPreferences.getUserNormalName(getActivity());
            if (!nickName.isEmpty()) {
                nickNameView.setText("@" + nickName);
            }

            File imgFile = new File(getActivity().getFilesDir().getAbsolutePath() + "/big.png");
            if (imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(getActivity().getFilesDir().getAbsolutePath() + "/big.png");
                this.profileImage.setImageBitmap(myBitmap);
                this.profileImageFront.setVisibility(View.VISIBLE);
            } else {
                this.profileImage.setImageResource(2131232122);
                this.profileImageFront.setVisibility(View.GONE);
            }

            // The refresh and verification views are hidden once the host stops reporting
            // isSignedInUser. This method never shows them again; only initViews does that.
            if (getActivity() != null && !((BaseSignInActivity) getActivity()).isSignedInUser()) {
                if (this.refreshButton != null) {
                    this.refreshButton.setVisibility(View.GONE);
                }
                if (this.notVerifiedContainer != null) {
                    this.notVerifiedContainer.setVisibility(View.GONE);
                }
            }
        }
    }
}
