/*
 * Shows a saved profile photo full-screen and lets the user accept or discard it. initViews loads
 * the bitmap from avatar.jpg in the app's files directory through AppUtils.loadProfileBitmap,
 * passing the mode that setMode must set before the view is created; mode also picks the title
 * text. The back button, the hardware back key and the clear button all open showConfirmDialog,
 * whose left button calls returnToProfile. Accept instead stacks an EditPhotoFragment with the
 * same mode on the shared content container.
 */
package app.account;

import android.content.res.Configuration;
import android.graphics.Bitmap;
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;

import app.util.AppUtils;

import dialogs.MessageDialog;

public class ShowPhotoFragment extends Fragment {

    /**
     * Source mode of the photo, set through setMode before the view exists. TakePhotoFragment
     * passes 1 after a capture. Only 1 and 2 change the title; any other value, including the
     * default 0, leaves the layout's own title text.
     */
    private int mode = 0;


    public ShowPhotoFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.performace_show_photo_layout, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        initViews(view);

    }

    @Override
    public void onResume() {
        super.onResume();
        setupKeyListener();
    }

    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-attaches the back-key listener 150 ms after a configuration change rather than at
        // once. The Handler is built on the thread that delivers this callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setupKeyListener();
            }
        }, 150);
    }

    /**
     * Makes the fragment root focusable and focused so it receives key events. Does nothing when
     * the view is not created yet or is already destroyed.
     */
    public void setupKeyListener() {
        if (getView() == null)
            return;

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_UP means one back press opens one dialog instead of one
                // for the down event and one for the up event; every other event returns false and
                // is passed on.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        showConfirmDialog();
                        return true;
                    }
                }

                return false;
            }
        });
    }

    private void initViews(View view) {
        RelativeLayout backButton = view.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialog();
            }
        });

        TextView titleView = view.findViewById(R.id.title_txt);

        switch (mode) {

            case 1:
                titleView.setText(R.string.p_b_e13);
                break;
            case 2:
                titleView.setText(R.string.p_b_e12);
                break;
        }

        ImageView photoView = view.findViewById(R.id.show_proto_image);

        // The bitmap is read only while the fragment is attached. If loading returns null, the
        // ImageView keeps whatever the layout gave it.
        if (getActivity() != null) {
            Bitmap bitmap = AppUtils.loadProfileBitmap(mode, getActivity().getFilesDir().getAbsolutePath() + "/avatar.jpg");

            if (bitmap != null) {
                photoView.setImageBitmap(bitmap);
            }
        }

        ImageView clear = view.findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDialog();
            }
        });


        ImageView accept = view.findViewById(R.id.accept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The editor is added on top rather than replacing, so this fragment stays beneath
                // it in the container. The cast requires the host to be MainActivity.
                FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                EditPhotoFragment takePhotoFragment = new EditPhotoFragment();
                takePhotoFragment.setMode(mode);

                // Zero resource ids mean no enter or exit animation for this transaction.
                ft.setCustomAnimations(0, 0);
                ft.add(R.id.CoursesContentContainer, takePhotoFragment, "performance_edit_photo_fragment_tag").commit();
            }
        });

    }

    /**
     * Asks the user to confirm leaving. The left button runs returnToProfile; the right button
     * does nothing beyond closing the dialog.
     */
    private void showConfirmDialog() {
        MessageDialog messageDialog = new MessageDialog(getActivity());
        messageDialog.showSimple("", getResources().getString(R.string.p_b_e17), getResources().getString(R.string.p_b_e18), getResources().getString(R.string.p_b_e19), false);

        messageDialog.setListeners(new MessageDialog.ButtonListener() {
            @Override
            public boolean onLeftClick() {
                returnToProfile();
                return false;
            }

            @Override
            public boolean onRightClick() {
                return false;
            }
        });
    }

    /**
     * Unwinds the photo flow. In mode 1 the fragment tagged performance_take_photo_fragment_tag is
     * removed as well, so the user does not fall back into the camera. This fragment is then
     * removed, and the edit-profile fragment, if present, re-binds its back-key listener so back
     * presses reach it again.
     */
    private void returnToProfile() {

        if (getActivity() != null) {
            if (mode == 1)
                AppUtils.removeFragmentByTag(getActivity(), "performance_take_photo_fragment_tag", false);

            AppUtils.removeFragment(getActivity(), this);

            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("performance_edit_profile_fragment_tag");
            if (fragment != null)
                ((EditProfileFragment) fragment).bindBackKeyListener();
        }
    }

    /**
     * Must be called before the view is created, since initViews reads mode only once.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
