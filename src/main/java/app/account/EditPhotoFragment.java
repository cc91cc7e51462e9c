/*
 * Lets the user position a profile photo in a TouchImageView, then saves what the view shows,
 * uploads it to Firebase Storage and closes the photo flow. The mode, set through setMode before
 * the view is created, picks the title and is passed to the bitmap loader. Confirming captures the
 * view and saves it through AppUtils, then starts the upload and refreshes the edit profile
 * screen. It then removes the take, show and edit photo fragments by tag and posts a sticky event.
 * Back, the back button and the cross all open a discard dialog whose left button removes the same
 * fragments without saving.
 */
package app.account;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.events.MessageEvent;
import app.util.AppUtils;
import app.util.StorageUploadListener;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import com.norvotix.turkish.R;
import com.norvotix.widgets.imageView.TouchImageView;

import dialogs.MessageDialog;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
public class EditPhotoFragment extends Fragment {

    /**
     * Read in setupViews, so setMode must be called before the view is created; only 1 and 2 set a
     * title.
     */
    public int mode;
    public TouchImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.performace_edit_photo_layout, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        setupViews(view);
    }

    public final void setupViews(View view) {
        RelativeLayout backButton = view.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDiscardDialog();
            }
        });

        TextView title = view.findViewById(R.id.title_txt);

        switch (mode) {
            case 1:
                title.setText(R.string.p_b_e13);
                break;
            case 2:
                title.setText(R.string.p_b_e12);
                break;
        }

        imageView = view.findViewById(R.id.touch_image);

        if (getActivity() != null) {
            // The avatar comes from avatar.jpg in the app's files directory; if nothing loads, the
            // view keeps the image from its layout.
            Bitmap image = AppUtils.loadProfileBitmap(mode, getActivity().getFilesDir().getAbsolutePath() + "/avatar.jpg");
            if (image != null) {
                imageView.setImageBitmap(image);
            }
        }

        ImageView wrong = view.findViewById(R.id.wrong);
        wrong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDiscardDialog();
            }
        });

        ImageView right = view.findViewById(R.id.right);
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (getActivity() == null) return;

                // The bitmap is taken from the view as drawn, so the current zoom and pan are what
                // gets saved.
                AppUtils.saveProfileBitmap(getActivity(), captureBitmap());

                // Uploads the saved picture for the signed-in user; the listeners put its download
                // URL on the user's profile.
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null) {
                    // The object path is profile_images/ plus the user's uid and .png, so each
                    // upload replaces that user's previous object; the local file sent is big.png.
                    // Without a signed-in user nothing is uploaded, but the rest of the flow still
                    // runs.
                    StorageReference reference = FirebaseStorage.getInstance("gs://storage-bucket.example").getReference().child("profile_images/" + user.getUid() + ".png");
                    reference.putFile(Uri.fromFile(new File(getActivity().getFilesDir(), "big.png"))).addOnSuccessListener(new StorageUploadListener(getActivity(), user.getUid(), reference, user));
                }

                //refresh user profile
                Fragment editProfileFragment = getActivity().getSupportFragmentManager().findFragmentByTag("performance_edit_profile_fragment_tag");

                if (editProfileFragment != null) {
                    ((EditProfileFragment)editProfileFragment).refreshData();
                    ((EditProfileFragment)editProfileFragment).bindBackKeyListener();
                }

                // The fragments are removed in the order take, show, then edit photo, and only the
                // last call passes true.
                AppUtils.removeFragmentByTag(getActivity(), "performance_take_photo_fragment_tag", false);
                AppUtils.removeFragmentByTag(getActivity(), "performance_show_photo_fragment_tag", false);
                AppUtils.removeFragmentByTag(getActivity(), "performance_edit_photo_fragment_tag", true);

                // postSticky keeps the event for subscribers that register later, as well as
                // delivering it to current ones.
                EventBus.getDefault().postSticky(new MessageEvent(104));
            }
        });

    }

    public void setMode(int _mode) {
        mode = _mode;
    }

    @Override
    public void onResume() {
        super.onResume();

        bindBackKey();
    }

    public final void bindBackKey() {
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // The root view needs focus to receive key events; Back on key up opens the discard
            // dialog and is consumed.
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        showDiscardDialog();
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 150 ms after a configuration change, focus and the key listener are put back on the root
        // view, on the thread that received the change.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bindBackKey();
            }
        }, 150);
    }

    public final void showDiscardDialog() {
        MessageDialog messageDialog = new MessageDialog(getActivity());

        messageDialog.showSimple("", getResources().getString(R.string.p_b_e17), getResources().getString(R.string.p_b_e18), getResources().getString(R.string.p_b_e19), false);
        // Only the left button's listener acts, discarding the edit through refreshEditProfile;
        // the right one just returns.
        messageDialog.setListeners(new MessageDialog.ButtonListener() {
            @Override
            public boolean onLeftClick() {
                refreshEditProfile();
                return false;
            }

            @Override
            public boolean onRightClick() {
                return false;
            }
        });
    }

    public final Bitmap captureBitmap() {
        // createBitmap throws if the view has not been laid out and either size is 0. At 4 bytes
        // per pixel, a 1080 by 1080 view needs 4,665,600 bytes.
        Bitmap b = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        imageView.draw(c);
        return b;
    }

    /**
     * Closes the photo flow the same way the confirm path does, but without calling refreshData,
     * because nothing was saved; it still rebinds the edit profile screen's back key listener.
     */
    public final void refreshEditProfile() {
        if (getActivity() == null) return;

        //refresh user profile
        Fragment editProfileFragment = getActivity().getSupportFragmentManager().findFragmentByTag("performance_edit_profile_fragment_tag");

        if (editProfileFragment != null) {
            ((EditProfileFragment)editProfileFragment).bindBackKeyListener();
        }

        AppUtils.removeFragmentByTag(getActivity(), "performance_take_photo_fragment_tag", false);
        AppUtils.removeFragmentByTag(getActivity(), "performance_show_photo_fragment_tag", false);
        AppUtils.removeFragmentByTag(getActivity(), "performance_edit_photo_fragment_tag", true);
    }
}
