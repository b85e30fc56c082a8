/*
 * Holds the timing of one captured frame, plus orientation slots that start out null.
 */
package app.kompakt.cameraplus;

public final class Frame {
    public Quat middle;
    public Quat[] rows;
    public Quat steadied;
    public final long start;
    public final long stamp;
    public final long exposure;
    public final long skew;
    public final long mid;

    public Frame(long stamp, long start, long exposure, long skew) {
        this.stamp = stamp;
        this.start = start;
        this.exposure = exposure;
        this.skew = skew;
        // mid must be computed after start, exposure and skew are set. For example, start 1000,
        // exposure 200 and skew 400 give 1000 + 100 + 400 * 0.5 = 1300.
        this.mid = time(0.5d);
    }

    // Mid-exposure time of the row at the given fraction of the frame, mapped onto the central 75% of the readout skew.
    public final long time(double fraction) {
        return this.start + (this.exposure / 2) + (long) (this.skew * (((1 - 0.75d) / 2) + (0.75d * fraction)));
    }
}
