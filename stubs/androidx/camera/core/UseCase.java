/*
 * Stand-in for androidx.camera.core.UseCase (CameraX, not served): what a camera use case is bound
 * as.
 */
package androidx.camera.core;

public abstract class UseCase {
    UseCase() {
    }
}
