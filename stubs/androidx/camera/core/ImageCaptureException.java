/*
 * Stand-in for androidx.camera.core.ImageCaptureException (CameraX, not served).
 */
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    public ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
