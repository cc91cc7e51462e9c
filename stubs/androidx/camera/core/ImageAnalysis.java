/*
 * Stand-in for androidx.camera.core.ImageAnalysis (CameraX, not served). With no camera device no
 * frames arrive for analysis.
 */
package androidx.camera.core;

public final class ImageAnalysis extends UseCase {
    private final int backpressureStrategy;

    ImageAnalysis(int backpressureStrategy) {
        this.backpressureStrategy = backpressureStrategy;
    }

    public static final class Builder {
        private int backpressureStrategy;

        public Builder setBackpressureStrategy(int strategy) {
            this.backpressureStrategy = strategy;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(backpressureStrategy);
        }
    }
}
