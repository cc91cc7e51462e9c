/*
 * Stand-in for androidx.camera.core.CameraSelector (CameraX, not served). The camera is a device
 * this stand-in does not drive; the lens asked for is only kept.
 */
package androidx.camera.core;

public final class CameraSelector {
    private final Integer lensFacing;

    CameraSelector(Integer lensFacing) {
        this.lensFacing = lensFacing;
    }

    public static final class Builder {
        private Integer lensFacing;

        public Builder requireLensFacing(int lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(lensFacing);
        }
    }
}
