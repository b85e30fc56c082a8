/*
 * Runs one small UI callback chosen by kind, with arg cast to the type that branch expects. Branch
 * 0 returns a bar place, 1 sets the mode, 2 bumps a counter and 3 resets a float. Branch 4, branch
 * 5 and every other kind update a preference state and persist its enum name.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

import app.kompakt.cameraplus.KameraPlusApp
import app.kompakt.cameraplus.Mode
import app.kompakt.cameraplus.Steadiness
import app.kompakt.cameraplus.VideoFocus
import app.kompakt.cameraplus.VideoSize

import kotlin.jvm.internal.Ref

class PagingAction(val kind: Int, val arg: Any) : Function0<Any> {

    override fun invoke(): Any {
        when (kind) {
            // A wrong arg type for the chosen kind throws ClassCastException, and branch 0 is the
            // only one whose result is not Unit.
            0 -> return (arg as State<*>).value as BarPlace
            1 -> {
                KameraPlusApp.prefs.setMode(arg as Mode)
                return Unit
            }
            2 -> {
                val state = arg as MutableIntState
                state.intValue = state.intValue + 1
                return Unit
            }
            3 -> {
                (arg as Ref.FloatRef).element = 0.0f
                return Unit
            }
            4 -> {
                val prefs = KameraPlusApp.prefs
                val size = arg as VideoSize
                prefs.videoSize.value = size
                // The in-memory state changes first so observers see it at once. apply() then
                // writes the enum name asynchronously under the fixed key, for example size.name
                // under "videoSize".
                prefs.preferences.edit().putString("videoSize", size.name).apply()
                return Unit
            }
            5 -> {
                val prefs = KameraPlusApp.prefs
                val steadiness = arg as Steadiness
                prefs.steady.value = steadiness
                prefs.preferences.edit().putString("steady", steadiness.name).apply()
                return Unit
            }
            else -> {
                val prefs = KameraPlusApp.prefs
                val focus = arg as VideoFocus
                prefs.videoFocus.value = focus
                prefs.preferences.edit().putString("videoFocus", focus.name).apply()
                return Unit
            }
        }
    }
}
