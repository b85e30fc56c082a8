/*
 * Immutable value that describes a camera lens by focal length, aperture and sensor size in
 * millimetres. It has value equality and derives a 35 mm equivalent focal length from the sensor
 * diagonal.
 */
package app.kompakt.cameraplus;

import kotlin.math.MathKt;

public final class Lens {
    public final float aperture;
    public final float focalMm;
    public final float sensorHeightMm;
    public final float sensorWidthMm;

    public Lens(float focalMm, float aperture, float sensorWidthMm, float sensorHeightMm) {
        this.focalMm = focalMm;
        this.aperture = aperture;
        this.sensorWidthMm = sensorWidthMm;
        this.sensorHeightMm = sensorHeightMm;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Lens)) {
            return false;
        }
        Lens lens = (Lens) obj;
        // Float.compare makes NaN fields equal to each other and keeps 0.0 and -0.0 distinct,
        // unlike ==.
        return Float.compare(this.focalMm, lens.focalMm) == 0 && Float.compare(this.aperture, lens.aperture) == 0 && Float.compare(this.sensorWidthMm, lens.sensorWidthMm) == 0 && Float.compare(this.sensorHeightMm, lens.sensorHeightMm) == 0;
    }

    // 35 mm equivalent focal length; 43.27 mm is the diagonal of a full-frame sensor.
    public final int getEquivalentMm() {
        float diagonal = (float) Math.sqrt(this.sensorHeightMm * this.sensorHeightMm + this.sensorWidthMm * this.sensorWidthMm);
        // A zero diagonal returns 0 instead of dividing by zero. Example: focal 4.0 on a 6.4 x 4.8
        // sensor gives a diagonal of 8.0, and 4.0 * 43.27 / 8.0 = 21.6, which rounds to 22.
        return diagonal > 0.0f ? MathKt.roundToInt(this.focalMm * 43.27f / diagonal) : 0;
    }

    @Override
    public final int hashCode() {
        // Hashes the same four fields that equals compares, so equal lenses hash alike.
        return Float.hashCode(this.sensorHeightMm) + (((Float.hashCode(this.focalMm) * 31 + Float.hashCode(this.aperture)) * 31) + Float.hashCode(this.sensorWidthMm)) * 31;
    }

    @Override
    public final String toString() {
        return "Lens(focalMm=" + this.focalMm + ", aperture=" + this.aperture + ", sensorWidthMm=" + this.sensorWidthMm + ", sensorHeightMm=" + this.sensorHeightMm + ")";
    }
}
