/*
 * Folds an incoming value into a Compose MutableState, and kind selects how the value is read and
 * stored. Modes that take a float array turn a three-axis vector into a rounded roll angle (0) or
 * a Tilt (2 and 5). The other modes store a camera-open flag, strings or an int, parse QR codes,
 * or toggle a set of URIs. Some modes compare with the current value before writing.
 */
package app.kompakt.cameraplus.ui

import android.net.Uri
import androidx.camera.core.CameraState
import androidx.compose.runtime.MutableState
import app.kompakt.cameraplus.KameraPlusApp
import app.kompakt.cameraplus.QrCode
import app.kompakt.cameraplus.Tilt
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.roundToInt
import kotlin.math.sqrt

class LevelStateUpdate(val kind: Int, private val state: MutableState<Any?>) :
    (Any?) -> Unit {

    override fun invoke(
        input: Any?
    ) {
        when (kind) {
            0 -> {
                val value = input as FloatArray
                val old = state.value as Int?
                var new: Int? = null
                val x = value[0]
                val y = value[1]
                val z = value[2]
                val horizontalVector = y * y + x * x
                // Roll needs a magnitude of at least 1 and a horizontal part of at least 35% of
                // it: (0, 9.8, 0) gives atan2(0, 9.8) = 0 degrees, while (0, 0, 9.8) fails the
                // ratio and gives null.
                val normalMagnitude = sqrt(z * z + horizontalVector)
                // Roll is only meaningful when the device is not lying flat
                val rawRoll: Float? =
                    if (!(normalMagnitude < 1f) && !(sqrt(horizontalVector) < normalMagnitude * 0.35f))
                        Math.toDegrees(atan2(x.toDouble(), y.toDouble())).toFloat()
                    else null
                // A null roll leaves new as null, so the state is cleared while the device lies
                // flat.
                if (rawRoll != null) {
                    // Keep the previous value while the change stays below the jitter threshold
                    new = if (old != null && abs(rawRoll - old) < 0.8f) old else rawRoll.roundToInt()
                }
                if (new != state.value) state.value = new

            }
            1 -> {
                // Only the first 40 characters are kept.
                state.value = (input as String).take(40)
            }
            2 -> {
                val value = input as FloatArray
                val old = state.value as Tilt
                var newAngle: Int = -1
                val x = value[0]
                val y = value[1]
                val z = value[2]
                // An angle is computed only when z is less than twice the horizontal magnitude;
                // otherwise -1 is passed to Tilt.next.
                if (!((y * y + x * x) * 4 < z * z)) {
                    val up = 90 - Math.toDegrees(atan2(y.toDouble(), -x.toDouble())).roundToInt()
                    // floorMod keeps the angle in 0..359: x = 9.8, y = 0 gives 90 - 180 = -90,
                    // which is stored as 270, and x = 0, y = 9.8 gives 0.
                    newAngle = Math.floorMod(up, 360)
                }
                val new = Tilt.Companion.next(old, newAngle)
                // Identity comparison: the state is written only when Tilt.next returns a
                // different instance.
                if (new !== state.value) state.value = new

            }
            3 -> {
                val value = input as CameraState
                // True only while the camera state type is OPEN.
                state.value = value.type == CameraState.Type.OPEN
            }
            4 -> {
                state.value = input as String
            }
            5 -> {
                val value = input as FloatArray
                val old = state.value as Tilt
                var newAngle: Int = -1
                val x = value[0]
                val y = value[1]
                val z = value[2]
                if (!((y * y + x * x) * 4 < z * z)) {
                    val up = 90 - Math.toDegrees(atan2(y.toDouble(), -x.toDouble())).roundToInt()
                    newAngle = Math.floorMod(up, 360)
                }
                val new = Tilt.Companion.next(old, newAngle)
                if (new !== state.value) state.value = new

            }
            6 -> {
                state.value = input as Int
            }
            7 -> {
                val text: String = input as String
                val old: QrCode? = state.value as QrCode?
                if (old?.raw != text.trim())
                    if (KameraPlusApp.prefs.qr.value)
                        state.value = QrCode.parse(text)

            }
            8 -> {
                state.value = input as String?
            }
            else -> {
                val uris = input as Set<Uri>
                // Select all when any is missing, otherwise deselect all
                if (uris.any { it !in (state.value as Set<Uri>) })
                    // With state {a}, input {a, b} adds b to give {a, b}; the same input again
                    // then removes both and leaves {}.
                    state.value = (state.value as Set<Uri>) + uris
                else
                    state.value = (state.value as Set<Uri>) - uris
            }
        }
    }
}
