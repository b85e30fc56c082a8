/*
 * Builds a 3×3 pixel homography between two camera orientations given as quaternions. The
 * constructor fixes the principal point at the image centre, a second focal length fv, and a
 * signed axis permutation from the sensor angle. homography reuses the r and a scratch arrays on
 * every call, so calls on one instance share them, and it writes nine row-major doubles into the
 * caller's array from atX.
 */
package app.kompakt.cameraplus

import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin

// Camera intrinsics and sensor orientation, used to turn a pair of orientations into a pixel
// homography.
class Optics(val width: Int, val height: Int, val focal: Double, angle: Int) {
  val cx = width * 0.5
  val cy = height * 0.5
  /**
   * For focal 1000 this gives 1250, the focal length of the inverse intrinsics K'.
   */
  val fv = focal * 1.25
  val axis = IntArray(3)
  val sign = DoubleArray(3)
  val r = DoubleArray(9)
  val a = DoubleArray(9)

  init {
    // Rounding turns a right-angle rotation into an exact signed permutation.
    val radians = Math.toRadians(angle.toDouble())
    val c = cos(radians).roundToLong().toDouble()
    val s = -sin(radians).roundToLong().toDouble()
    // Row major orientation matrix.
    val orientation = doubleArrayOf(
      c, s, 0.0,
      s, -c, 0.0,
      0.0, 0.0, -1.0
    )
    // For each column, record the row of its nonzero entry and that entry's sign.
    for (axis in 0..2) {
      // Example: angle 90 gives c = 0 and s = -1, so columns 0, 1 and 2 map to rows 1, 0 and 2,
      // each with sign -1.
      for (row in 0..2) {
        val value = orientation[row * 3 + axis]
        if (value != 0.0) {
          this.axis[axis] = row
          sign[axis] = value
        }
      }
    }
  }

  fun homography(real: Quat, to: Quat, out: DoubleArray, atX: Int) {
    // q = conj(real) · to, the Hamilton product giving the rotation from real to to when both are
    // unit quaternions.
    val qw = real.w * to.w + real.x * to.x + real.y * to.y + real.z * to.z
    val qx = real.w * to.x - real.x * to.w - real.y * to.z + real.z * to.y
    val qy = real.w * to.y + real.x * to.z - real.y * to.w - real.z * to.x
    val qz = real.w * to.z - real.x * to.y + real.y * to.x - real.z * to.w

    // Standard rotation matrix of q, valid only if q has unit length.
    val r00 = 1.0 - (qy * qy + qz * qz) * 2.0
    val r01 = 2.0 * qx * qy - 2.0 * qz * qw
    val r02 = 2.0 * qx * qz + 2.0 * qy * qw
    val r10 = 2.0 * qx * qy + 2.0 * qz * qw
    val r11 = 1.0 - (qz * qz + qx * qx) * 2.0
    val r12 = 2.0 * qy * qz - 2.0 * qx * qw
    val r20 = 2.0 * qx * qz - 2.0 * qy * qw
    val r21 = 2.0 * qy * qz + 2.0 * qx * qw
    val r22 = 1.0 - (qx * qx + qy * qy) * 2.0
    r[0] = r00
    r[1] = r01
    r[2] = r02
    r[3] = r10
    r[4] = r11
    r[5] = r12
    r[6] = r20
    r[7] = r21
    r[8] = r22
    // The rotation expressed in the sensor's axes: P · R · Pᵀ for the signed permutation P.
    for (row in 0..2) {
      for (column in 0..2) {
        a[row * 3 + column] = sign[row] * sign[column] * r[axis[row] * 3 + axis[column]]
      }
    }

    // Writes K · A · K'⁻¹ row major at out[atX], where K uses focal and K' uses fv.
    for (row in 0..2) {
      val base = row * 3
      val m0 = a[base]
      val m1 = a[base + 1]
      val m2 = a[base + 2]
      // px, py and pz form this row of A · K'⁻¹, with K'⁻¹ = [1/fv, 0, -cx/fv; 0, 1/fv, -cy/fv; 0,
      // 0, 1].
      val px = m0 / fv
      val py = m1 / fv
      val pz = m2 - (m1 * cy + m0 * cx) / fv
      when (row) {
        0 -> {
          out[atX] = px * focal
          out[atX + 1] = py * focal
          out[atX + 2] = focal * pz
        }
        1 -> {
          out[atX + 3] = px * focal
          out[atX + 4] = py * focal
          out[atX + 5] = focal * pz
        }
        else -> {
          out[atX + 6] = px
          out[atX + 7] = py
          out[atX + 8] = pz
          // Multiplying by K adds cx and cy times the bottom row to rows 0 and 1, so those rows
          // must already be written; the row order 0, 1, 2 guarantees this.
          out[atX] += cx * px
          out[atX + 1] += cx * py
          out[atX + 2] += cx * pz
          out[atX + 3] += cy * px
          out[atX + 4] += cy * py
          out[atX + 5] += cy * pz
        }
      }
    }
  }

}
