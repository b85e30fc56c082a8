/*
 * Immutable description of one camera sensor: focal length and sensor width in millimetres, pixel
 * width, active pixel area and orientation. Equality covers all six fields.
 */
package app.kompakt.cameraplus;

public final class SteadyLens {
    public final int activeHeight;
    public final int activeWidth;
    public final double focalMm;
    public final int orientation;
    public final int pixelWidth;
    public final double sensorWidthMm;

    /**
     * Defaults to one fixed sensor: 3.3 mm focal length, 4.71 mm width, 3264 pixels wide, a 3264 x
     * 2448 active area and orientation 270.
     */
    public SteadyLens() {
        this(3.3d, 4.71d, 3264, 3264, 2448, 270);
    }

    public SteadyLens(double focalMm, double sensorWidthMm, int pixelWidth, int activeWidth, int activeHeight, int orientation) {
        this.focalMm = focalMm;
        this.sensorWidthMm = sensorWidthMm;
        this.pixelWidth = pixelWidth;
        this.activeWidth = activeWidth;
        this.activeHeight = activeHeight;
        this.orientation = orientation;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SteadyLens)) {
            return false;
        }
        SteadyLens steadyLens = (SteadyLens) obj;
        // Double.compare treats NaN as equal to itself and -0.0 as different from 0.0, so equality
        // follows the exact stored values.
        return Double.compare(this.focalMm, steadyLens.focalMm) == 0 && Double.compare(this.sensorWidthMm, steadyLens.sensorWidthMm) == 0 && this.pixelWidth == steadyLens.pixelWidth && this.activeWidth == steadyLens.activeWidth && this.activeHeight == steadyLens.activeHeight && this.orientation == steadyLens.orientation;
    }

    @Override
    public final int hashCode() {
        // Folds in the same six fields that equals compares, so equal lenses land in the same hash
        // bucket.
        return Integer.hashCode(this.orientation) + (((((((Double.hashCode(this.focalMm) * 31) + Double.hashCode(this.sensorWidthMm)) * 31 + Integer.hashCode(this.pixelWidth)) * 31) + Integer.hashCode(this.activeWidth)) * 31) + Integer.hashCode(this.activeHeight)) * 31;
    }

    @Override
    public final String toString() {
        return "SteadyLens(focalMm=" + this.focalMm + ", sensorWidthMm=" + this.sensorWidthMm + ", pixelWidth=" + this.pixelWidth + ", activeWidth=" + this.activeWidth + ", activeHeight=" + this.activeHeight + ", orientation=" + this.orientation + ")";
    }
}
