/*
 * Steadies video frames by turning each one toward a time-smoothed orientation, with a separate
 * correction for each sensor row. rows reads 17 row orientations and a middle one from spin.
 * steady averages the middle orientations of the frames it holds and uses room to find how far the
 * frame can turn before its edges show. It then writes 17 homographies, which map interpolates
 * between. warp stores the result on the frame, and forget drops frames that fall out of the
 * window.
 */
package app.kompakt.cameraplus

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.math.tanh

class SteadyPath(val optics: Optics, private val spin: (Long) -> Quat?) {

    // Recent frames whose middle orientations are averaged into the steady one.
    internal val frames = ArrayDeque<Frame>()

    // Half-width of the smoothing window, in the units of Frame.mid.
    private val window = 666_666_667L

    // Scratch arrays for the fit test, allocated once: 17 row homographies of 9 values, and one point.
    private val scratch = DoubleArray(17 * 9)
    private val point = DoubleArray(2)

    /**
     * Expects frames to be held oldest first by mid, because the loop stops at the first frame
     * still inside the window.
     */
    fun forget(frame: Frame) {
        while (frames.isNotEmpty() && frames.first().mid < frame.mid - window) {
            frames.removeFirst()
        }
    }

    // Maps (x, y) through the row homographies in homs, interpolated between neighbouring rows.
    // The row is picked from y first and then again from the first pass's result.
    fun map(x: Double, y: Double, homs: DoubleArray, out: DoubleArray) {
        var u = x
        var v = y
        repeat(2) {
            // rung runs from 0 to 16 over the height. Clamping row to 15 keeps next inside the
            // 17th homography; v equal to height gives row 15 with frac 1, which uses row 16
            // alone.
            val rung = (v / optics.height).coerceIn(0.0, 1.0) * 16
            val row = min(floor(rung).toInt(), 15)
            val at = row * 9
            val frac = rung - row
            val next = at + 9
            fun h(k: Int): Double {
                val start = homs[at + k]
                return (homs[next + k] - start) * frac + start
            }
            // Each pass maps the original x and y; only the pair of rows used changes between
            // passes.
            val w = h(6) * x + h(7) * y + h(8)
            u = (h(0) * x + h(1) * y + h(2)) / w
            v = (h(3) * x + h(4) * y + h(5)) / w
        }
        out[0] = u
        out[1] = v
    }

    // Whether the frame's border, sampled at five points per edge, maps inside the frame.
    private fun inside(homs: DoubleArray): Boolean {
        val width = optics.width
        val height = optics.height
        fun at(x: Double, y: Double): Boolean {
            map(x, y, homs, point)
            return point[0] >= 0.0 && point[0] <= width && point[1] >= 0.0 && point[1] <= height
        }
        for (i in 0..4) {
            val across = width * i / 4.0
            val down = i * height / 4.0
            if (!at(across, 0.0) || !at(across, height.toDouble()) || !at(0.0, down) || !at(width.toDouble(), down)) {
                return false
            }
        }
        return true
    }

    // The largest fraction, up to most, of the turn from `from` to `to` that still keeps the frame
    // covered, found by bisection.
    fun room(rows: Array<Quat>, from: Quat, to: Quat, most: Double): Double {
        fun fits(t: Double): Boolean {
            val q = Quat.slerp(from, to, t)
            for (i in 0..16) optics.homography(rows[i], q, scratch, i * 9)
            return inside(scratch)
        }
        // If even no turn leaves gaps, the result is 0. Twelve halvings narrow the answer to
        // within most/4096, and low always fits.
        if (fits(most)) return most
        if (!fits(0.0)) return 0.0
        var low = 0.0
        var high = most
        repeat(12) {
            val mid = (low + high) / 2
            if (fits(mid)) low = mid else high = mid
        }
        return low
    }

    // Fills in the frame's 17 row orientations and its middle one from spin, once.
    fun rows(frame: Frame): Boolean {
        if (frame.rows != null) return true
        // Stores nothing when any timestamp lacks data, so a later call tries again. The return
        // inside the Array initializer exits rows itself.
        val middle = spin(frame.mid) ?: return false
        val rows = Array(17) { row ->
            spin(frame.time(row.toDouble() / 16)) ?: return false
        }
        frame.rows = rows
        frame.middle = middle
        return true
    }

    // The row homographies toward the smoothed orientation, into out, with that orientation and
    // how far toward it the frame was turned. Identity homographies and null when spin has no data.
    fun steady(frame: Frame, out: DoubleArray): Pair<Quat, Double>? {
        val read = if (rows(frame)) frame.rows!! else null
        if (read == null) {
            for (m in 0..16) optics.homography(Quat.none, Quat.none, out, m * 9)
            return null
        }
        val a = frame.middle!!
        var rs = 0.0; var x = 0.0; var y = 0.0; var z = 0.0
        for (b in frames) {
            val dt = b.mid - frame.mid
            if (abs(dt) >= window || !rows(b)) continue
            var wt = (1 + cos(Math.PI * dt / window)) * 0.5    // raised-cosine weight by time distance
            val q = b.middle!!
            // q and -q are the same rotation, so a frame on the opposite side from a is counted
            // negated; otherwise the two would cancel in the sum.
            if (q.dot(a) < 0) wt = -wt
            rs += wt * q.w; x += wt * q.x; y += wt * q.y; z += wt * q.z
        }
        // A zero sum, such as when no frames are in range, leaves the frame at its own
        // orientation.
        val center = if (rs == 0.0 && x == 0.0 && y == 0.0 && z == 0.0) a
        else {
            val n = sqrt(rs * rs + x * x + y * y + z * z)
            Quat(rs / n, x / n, y / n, z / n)
        }
        val room = room(read, a, center, 3.0)
        // Any room of 4/3 or more gives r = 1, a full turn to center. Below that, r eases under
        // room: room 1 gives about 0.94, and room 0.5 gives about 0.5.
        val r = when {
            room <= 0 -> 0.0
            1 / room <= 0.75 -> 1 / room
            else -> 0.75 + 0.25 * tanh((1 / room - 0.75) / 0.25)
        } * room
        val aim = Quat.slerp(a, center, r)
        for (m in 0..16) optics.homography(read[m], aim, out, m * 9)
        return aim to r
    }

    /**
     * Stores the orientation, or null when spin has no data; r is dropped.
     */
    fun warp(frame: Frame, out: DoubleArray) {
        frame.steadied = steady(frame, out)?.first
    }

}
