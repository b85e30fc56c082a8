/*
 * Ring buffer of 2048 timed turns, with three rates per slot (6144 = 3 x 2048).
 */
package app.kompakt.cameraplus;

public final class Spin {
    public final int size = 2048;
    public long count = 0;
    public final long[] times = new long[2048];
    public final Quat[] turns = new Quat[2048];
    public final double[] rates = new double[6144];
    public Quat now = Quat.none;

    // Ring-buffer slot for a running sample index.
    public final int slot(long index) {
        // Index 2050 lands in slot 2. The index must not be negative.
        return (int) (index % this.size);
    }
}
