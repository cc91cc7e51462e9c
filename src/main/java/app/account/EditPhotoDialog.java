/*
 * Shows a dialog of profile photo actions: pick an image from the gallery, take a new photo in a
 * TakePhotoFragment, delete the stored photo, or cancel. Each action first starts its work on the
 * host MainActivity and then passes the dialog to DialogShower with false, the same call the
 * cancel button makes. The delete option appears only if big.png exists in the app's files
 * directory when the dialog is built. Deleting it refreshes the EditProfileFragment found by its
 * tag.
 */
package app.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.util.ClickBinder;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;

import dialogs.DialogShower;

import java.io.File;

public class EditPhotoDialog {

    public Dialog dialog;
    public Context context;

    public EditPhotoDialog(Context _context) {
        dialog = new Dialog(_context);
        context = _context;
    }

    public void show(boolean animated) {
        // The context is cast to Activity here and to MainActivity in the click handlers, so it
        // must be a MainActivity.
        if (((Activity) context).isFinishing()) return;

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.edit_profile_image_settings_layout);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        RelativeLayout editProfileChoose = dialog.findViewById(R.id.edit_profile_choose);
        new ClickBinder(editProfileChoose, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                // The picked image comes back to MainActivity's onActivityResult under request
                // code 911, so the host must handle that code.
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                ((MainActivity)context).startActivityForResult(i, 911);
                new DialogShower().show(false, dialog);
                return false;
            }
        });

        RelativeLayout editProfileTake = dialog.findViewById(R.id.edit_profile_take);
        // Adds the camera fragment over the course content container under the tag that
        // EditPhotoFragment later uses to remove it.
        new ClickBinder(editProfileTake, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {

                ((MainActivity)context).getSupportFragmentManager().beginTransaction()
                        .add(R.id.CoursesContentContainer, new TakePhotoFragment(), "performance_take_photo_fragment_tag")
                        .commit();

                new DialogShower().show(false, dialog);

                return false;
            }
        });

        // Checked once, when the dialog is built; the delete click does not check again and
        // ignores the boolean that delete returns.
        final File photoFile = new File(context.getFilesDir().getAbsolutePath() + "/big.png");
        if (photoFile.exists()) {
            RelativeLayout editProfileDelete = dialog.findViewById(R.id.edit_profile_delete);
            editProfileDelete.setVisibility(View.VISIBLE);
            new ClickBinder(editProfileDelete, true).bind(new ClickBinder.ClickCallback() {
                @Override
                public boolean onClick(View view) {

                    photoFile.delete();

                    //refresh user profile
                    Fragment editProfileFragment = ((MainActivity)context).getSupportFragmentManager().findFragmentByTag("performance_edit_profile_fragment_tag");
                    // Refreshes the profile screen only if a fragment with that tag is in the
                    // fragment manager.
                    if (editProfileFragment != null) {
                        ((EditProfileFragment)editProfileFragment).refreshData();
                    }

                    new DialogShower().show(false, dialog);

                    return false;
                }
            });
        }

        LinearLayout cancelBtn = dialog.findViewById(R.id.cancelBtn);
        new ClickBinder(cancelBtn, true).bind(new ClickBinder.ClickCallback() {
            @Override
            public boolean onClick(View view) {
                new DialogShower().show(false, dialog);
                return false;
            }
        });

        // animated chooses between showing through DialogShower and a plain dialog.show().
        if (animated) {
            new DialogShower().show(true, dialog);
        } else {
            dialog.show();
        }
    }
}
