/*
 * Camera screen that captures a profile photo with CameraX and hands it to ShowPhotoFragment.
 * onViewCreated either starts the camera straight away or asks for the camera permission, and
 * onRequestPermissionsResult then resumes that path or leaves. startCamera waits for the
 * ProcessCameraProvider future on the main executor, after which bindCamera ties the preview,
 * analysis and capture use cases to this fragment's lifecycle. A capture writes avatar.jpg into
 * the app's files directory, the same path ShowPhotoFragment reads, and then stacks
 * ShowPhotoFragment in mode 1.
 */
package app.account;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.activities.MainActivity;
import com.norvotix.turkish.R;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.concurrent.ExecutionException;

import app.util.AppUtils;

import dialogs.InfoDialog;

public class TakePhotoFragment extends Fragment {

    /**
     * Kept as a field so the listener can read the resolved provider. It is replaced each time
     * startCamera runs.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    /**
     * Single-permission array passed to requestPermissions with request code 10.
     */
    private final String[] permissions = {Manifest.permission.CAMERA};
    private PreviewView previewView;
    /**
     * startCamera makes this view visible, but bindCamera sets its click handler only once the
     * provider is ready.
     */
    private View captureButton;

    public TakePhotoFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.performace_take_photo_layout, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        initViews(view);

        if (hasCameraPermission()) {
            startCamera();
        } else {
            requestCameraPermission();
        }
    }

    private void initViews(View view) {
        previewView = view.findViewById(R.id.previewView);
        captureButton = view.findViewById(R.id.capture_button);

        RelativeLayout backButton = view.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToProfile();
            }
        });
    }

    private boolean hasCameraPermission() {
        // Passes getActivity straight to ContextCompat, so it needs the fragment to be attached.
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void startCamera() {
        captureButton.setVisibility(View.VISIBLE);

        cameraProviderFuture = ProcessCameraProvider.getInstance(getActivity());

        // The listener runs on the main thread, so bindCamera touches views and binds use cases
        // there. If the provider lookup fails or is interrupted, the trace is printed and the
        // screen is left.
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    // Camera provider is now guaranteed to be available
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    bindCamera(cameraProvider);
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                    returnToProfile();
                }
            }
        }, ContextCompat.getMainExecutor(getActivity()));

    }


    private void requestCameraPermission() {
        // Uses the fragment's own requestPermissions, so the result arrives in this fragment's
        // onRequestPermissionsResult with code 10.
        requestPermissions(permissions, 10);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The grant is re-checked with hasCameraPermission instead of reading grantResults. When
        // the permission is denied and the system would no longer show a rationale, as after a
        // permanent denial, an info dialog explains the situation and returns to the profile on
        // dismiss. Otherwise the screen returns to the profile at once.
        if (requestCode == 10) {
            if (hasCameraPermission()) {
                startCamera();
            } else {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {

                    InfoDialog infoDialog = new InfoDialog();
                    infoDialog.setListener(new InfoDialog.InfoListener() {
                        @Override
                        public void onDismiss() {
                            returnToProfile();
                        }
                    });

                    infoDialog.showInfo(getActivity(), getResources().getString(R.string.p_b_e16t), getResources().getString(R.string.p_b_e16));
                } else {
                    returnToProfile();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupKeyListener();
    }

    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-attaches the back-key listener 150 ms after a configuration change.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setupKeyListener();
            }
        }, 150);
    }

    /**
     * Takes focus on the root view so it receives key events. Only the back key's release is
     * consumed, and it leaves the camera screen; other events pass on.
     */
    public void setupKeyListener() {
        if (getView() == null)
            return;

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        returnToProfile();
                        return true;
                    }
                }

                return false;
            }
        });
    }

    private void bindCamera(ProcessCameraProvider cameraProvider) {
        // Target rotation is read from the display once, when the camera is bound, so saved photos
        // follow the orientation in effect at that moment.
        final ImageCapture imageCapture = new ImageCapture.Builder()
                .setTargetRotation(getActivity().getWindowManager().getDefaultDisplay().getRotation())
                .build();

        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {

                    // Each capture overwrites the same avatar.jpg file.
                    File file = new File(getActivity().getFilesDir().getAbsolutePath() + "/avatar.jpg");
                    ImageCapture.OutputFileOptions.Builder builder = new ImageCapture.OutputFileOptions.Builder(file);

                    imageCapture.takePicture(builder.build(), ContextCompat.getMainExecutor(getActivity()), new ImageCapture.OnImageSavedCallback() {
                        // Runs on the main executor. The preview fragment is added on top of this
                        // one, and ShowPhotoFragment in mode 1 removes the fragment tagged
                        // performance_take_photo_fragment_tag when the user leaves.
                        @Override
                        public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                            //show new photo fragment
                            FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                            ShowPhotoFragment takePhotoFragment = new ShowPhotoFragment();
                            takePhotoFragment.setMode(1);

                            ft.setCustomAnimations(0, 0);
                            ft.add(R.id.CoursesContentContainer, takePhotoFragment, "performance_show_photo_fragment_tag").commit();
                        }

                        @Override
                        public void onError(@NonNull ImageCaptureException error) {

                        }
                    });
                }
            }
        });

        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(0)
                .build();

        Preview preview = new Preview.Builder()
                .build();

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(0)
                .build();

        // Attach the viewfinder's surface provider to preview use case
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // With this fragment as lifecycle owner, CameraX opens and closes the camera along with
        // the fragment's lifecycle.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, imageCapture, preview);
    }

    /**
     * Removes this fragment and lets the edit-profile fragment, if present, take back the back
     * key. It needs an attached activity.
     */
    private void returnToProfile() {
        AppUtils.removeFragment(getActivity(), this);

        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("performance_edit_profile_fragment_tag");
        if (fragment != null)
            ((EditProfileFragment) fragment).bindBackKeyListener();
    }


}
