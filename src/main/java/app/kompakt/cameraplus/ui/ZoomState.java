/*
 * Holds zoom scale, pan offset and area size as snapshot state. zoomTo bounds the scale to the
 * range 1 to 5, then rescales the offset and clamps it so it stays within the scaled area's
 * overflow.
 */
package app.kompakt.cameraplus.ui;

import androidx.compose.runtime.MutableFloatState;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.PrimitiveSnapshotStateKt;
import androidx.compose.runtime.SnapshotMutationPolicy;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.ui.geometry.OffsetKt;

import kotlin.ranges.RangesKt;

public final class ZoomState {
    public final MutableFloatState scaleState;
    // Offset and IntSize are held packed, as Java can't box Kotlin's value classes.
    public final MutableState<Long> offsetState;
    public final MutableState<Long> areaState;
    public long lastPinch;

    public ZoomState() {
        this.scaleState = PrimitiveSnapshotStateKt.mutableFloatStateOf(1.0f);
        // NeverEqualPolicy makes every write count as a change, so writing an equal offset or area
        // still notifies readers.
        SnapshotMutationPolicy<Long> policy = SnapshotStateKt.neverEqualPolicy();
        this.offsetState = SnapshotStateKt.mutableStateOf(0L, policy);
        this.areaState = SnapshotStateKt.mutableStateOf(0L, policy);
    }

    // Keeps the offset within the overflow of the area scaled by the given factor.
    public final long clampPacked(long offset, float scale) {
        // IntSize packs width in the upper 32 bits and height in the lower 32, so the shift and
        // the mask unpack them.
        float width = (int) (packedArea() >> 32);
        float multiplier = scale - 1;
        // Example: area 1000×800 at scale 2 gives bounds ±500 and ±400, so offset (700, -100)
        // becomes (500, -100); at scale 1 both bounds are 0. A scale below 1 makes the lower bound
        // exceed the upper, and coerceIn then throws IllegalArgumentException.
        float width2 = (width * multiplier) / 2;
        float height2 = ((int) (packedArea() & 0xFFFFFFFFL)) * multiplier / 2;
        return OffsetKt.Offset(RangesKt.coerceIn(Float.intBitsToFloat((int) (offset >> 32)), -width2, width2), RangesKt.coerceIn(Float.intBitsToFloat((int) offset), -height2, height2));
    }

    public final long packedArea() {
        return this.areaState.getValue();
    }

    public final long packedOffset() {
        return this.offsetState.getValue();
    }

    public final void zoomTo(float zoom) {
        long newOffset;
        float newScale = RangesKt.coerceIn(zoom, 1.0f, 5.0f);
        if (newScale == 1.0f) {
            newOffset = 0;
        } else {
            // The offset is scaled by new over old scale, and the old scale is read here before it
            // is written below. Scale 2, offset (100, 0) and zoomTo(4) give (200, 0) before
            // clamping.
            float times = newScale / this.scaleState.getFloatValue();
            long offset = packedOffset();
            newOffset = clampPacked(OffsetKt.Offset(Float.intBitsToFloat((int) (offset >> 32)) * times, Float.intBitsToFloat((int) offset) * times), newScale);
        }
        this.offsetState.setValue(newOffset);
        this.scaleState.setFloatValue(newScale);
    }
}
