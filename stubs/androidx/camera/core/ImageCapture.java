/*
 * Stand-in for androidx.camera.core.ImageCapture (CameraX, not served). The camera is a device that
 * is not here: taking a picture writes a plain grey JPEG image to the file asked for and reports it
 * saved, so the code after the capture runs.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * Writes a plain grey JPEG to the requested file instead of capturing from a camera as CameraX
 * does: 480x640 for rotation 0 or 180, otherwise 640x480. The file is written on the calling
 * thread, and only the callback goes through the executor.
 */
public final class ImageCapture extends UseCase {
    private final int targetRotation;

    ImageCapture(int targetRotation) {
        this.targetRotation = targetRotation;
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static class OutputFileResults {
        private final Uri savedUri;

        OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }
    }

    public void takePicture(final OutputFileOptions outputFileOptions, Executor executor, final OnImageSavedCallback imageSavedCallback) {
        boolean portrait = targetRotation == Surface.ROTATION_0 || targetRotation == Surface.ROTATION_180;
        Bitmap image = Bitmap.createBitmap(portrait ? 480 : 640, portrait ? 640 : 480, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GRAY);
        IOException error = null;
        try (FileOutputStream out = new FileOutputStream(outputFileOptions.file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            error = e;
        }
        final IOException failure = error;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    imageSavedCallback.onImageSaved(new OutputFileResults(Uri.fromFile(outputFileOptions.file)));
                } else {
                    imageSavedCallback.onError(new ImageCaptureException("Failed to write the image", failure));
                }
            }
        });
    }

    public static final class Builder {
        private int targetRotation = Surface.ROTATION_0;

        public Builder setTargetRotation(int rotation) {
            this.targetRotation = rotation;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(targetRotation);
        }
    }
}
