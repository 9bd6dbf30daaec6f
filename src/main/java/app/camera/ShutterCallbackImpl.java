/*
 * Serves as a shutter callback for picture capture; in either mode onShutter only calls an empty
 * method, so the shutter event starts no work here.
 */
package app.camera;

import android.hardware.Camera;

public final class ShutterCallbackImpl implements Camera.ShutterCallback {
    public final int mode;

    public ShutterCallbackImpl(int mode) {
        this.mode = mode;
    }

    private final void idleStepOne() {
    }

    private final void idleStepTwo() {
    }

    @Override
    public final void onShutter() {
        switch (mode) {
            case 0:
                idleStepOne();
                return;
            default:
                idleStepTwo();
                return;
        }
    }
}
