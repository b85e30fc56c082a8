/*
 * Three device tilts, each mapped to a surface rotation index and a turn angle.
 */
package app.kompakt.cameraplus;

import android.view.Surface;
import kotlin.NoWhenBranchMatchedException;

public enum Tilt {
    Upright,
    LeftUp,
    RightUp;

    public static final Ptp Companion = new Ptp();

    /**
     * Upright gives 0, LeftUp 3 and RightUp 1. Any other ordinal throws, so a new constant needs
     * its own case here.
     */
    public final int getSurfaceRotation() {
        int ordinal = ordinal();
        if (ordinal != 0) {
            int i = Surface.ROTATION_90;
            if (ordinal != 1) {
                if (ordinal != 2) {
                    throw new NoWhenBranchMatchedException();
                }
            } else {
                i = Surface.ROTATION_270;
            }
            return i;
        }
        return Surface.ROTATION_0;
    }

    /**
     * Upright turns 0, LeftUp -90 and RightUp 90. Other ordinals throw, as above.
     */
    public final float getTurn() {
        int ordinal = ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal == 2) {
                    return 90.0f;
                }
                throw new NoWhenBranchMatchedException();
            }
            return -90.0f;
        }
        return 0.0f;
    }
}
