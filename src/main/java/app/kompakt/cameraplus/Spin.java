/*
 * Ring buffer of 2048 timed turns, with three rates per slot (6144 = 3 x 2048).
 */
package app.kompakt.cameraplus;

public final class Spin {
    public final int size = 2048;
    public long count = 0;
    public final long[] times = new long[size];
    public final Quat[] turns = new Quat[size];
    public final double[] rates = new double[3 * size];
    public Quat now = Quat.none;

    // Ring-buffer slot for a running sample index.
    public final int slot(long index) {
        // Index 2050 lands in slot 2. The index must not be negative.
        return (int) (index % this.size);
    }

    // Gyro sample at sensor time t (ns) with rates in rad/s about the device axes: now turns by
    // the mean of the last and these rates over the gap, and is kept with t in the next slot.
    public final synchronized void add(long t, float wx, float wy, float wz) {
        if (this.count > 0) {
            int last = slot(this.count - 1) * 3;
            double dt = (t - this.times[slot(this.count - 1)]) / 1e9d;
            double x = (this.rates[last] + wx) / 2 * dt;
            double y = (this.rates[last + 1] + wy) / 2 * dt;
            double z = (this.rates[last + 2] + wz) / 2 * dt;
            double angle = Math.sqrt(x * x + y * y + z * z);
            if (angle > 0) {
                double s = Math.sin(angle / 2) / angle;
                this.now = this.now.times(new Quat(Math.cos(angle / 2), x * s, y * s, z * s));
            }
        }
        int slot = slot(this.count);
        this.times[slot] = t;
        this.turns[slot] = this.now;
        this.rates[slot * 3] = wx;
        this.rates[slot * 3 + 1] = wy;
        this.rates[slot * 3 + 2] = wz;
        this.count++;
    }

    // Orientation at time t, slerped between the two samples around it; null when t lies outside
    // the samples still held.
    public final synchronized Quat at(long t) {
        long low = Math.max(0, this.count - this.size);
        long high = this.count - 1;
        if (high < 0 || t < this.times[slot(low)] || t > this.times[slot(high)]) {
            return null;
        }
        // Narrows to the last sample at or before t.
        while (low < high) {
            long mid = (low + high + 1) / 2;
            if (this.times[slot(mid)] <= t) low = mid; else high = mid - 1;
        }
        if (low == this.count - 1 || this.times[slot(low)] == t) {
            return this.turns[slot(low)];
        }
        long t0 = this.times[slot(low)];
        long t1 = this.times[slot(low + 1)];
        return Quat.slerp(this.turns[slot(low)], this.turns[slot(low + 1)], (double) (t - t0) / (t1 - t0));
    }
}
