/*
 * Unit quaternion w + xi + yj + zk for a rotation, as the steady-video path uses it: Hamilton
 * product, the angle turned, the dot product, the identity and spherical interpolation. Java
 * reaches the companion's members as Quat.none and Quat.slerp(a, b, t).
 */
package app.kompakt.cameraplus

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sin
import kotlin.math.sqrt

class Quat(val w: Double, val x: Double, val y: Double, val z: Double) {

    // Hamilton product this · q: q's turn taken in this rotation's axes.
    fun times(q: Quat) = Quat(
        w * q.w - x * q.x - y * q.y - z * q.z,
        w * q.x + x * q.w + y * q.z - z * q.y,
        w * q.y - x * q.z + y * q.w + z * q.x,
        w * q.z + x * q.y - y * q.x + z * q.w
    )

    // Angle turned, in radians from 0 to pi; q and -q give the same angle.
    val angle: Double get() = 2 * atan2(sqrt(x * x + y * y + z * z), abs(w))

    fun dot(q: Quat) = w * q.w + x * q.x + y * q.y + z * q.z

    companion object {
        @JvmField val none = Quat(1.0, 0.0, 0.0, 0.0)

        /**
         * The rotation t of the way from a to b along the shorter arc; t outside 0..1 goes on
         * past a or b. Nearly equal rotations are blended linearly and normalized.
         */
        @JvmStatic fun slerp(a: Quat, b: Quat, t: Double): Quat {
            var d = a.dot(b)
            // b and -b are the same rotation; the one nearer a gives the shorter arc.
            val s = if (d < 0) -1.0 else 1.0
            d *= s
            val (p, q) = if (d > 0.9995) {
                1 - t to t
            } else {
                val theta = atan2(sqrt(1 - d * d), d)
                sin((1 - t) * theta) / sin(theta) to sin(t * theta) / sin(theta)
            }
            val w = p * a.w + q * s * b.w
            val x = p * a.x + q * s * b.x
            val y = p * a.y + q * s * b.y
            val z = p * a.z + q * s * b.z
            val n = sqrt(w * w + x * x + y * y + z * z)
            return Quat(w / n, x / n, y / n, z / n)
        }
    }
}
