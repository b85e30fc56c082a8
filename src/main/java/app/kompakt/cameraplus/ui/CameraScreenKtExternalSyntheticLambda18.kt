/*
 * Packs five camera-screen actions into one Function0 class. Each constructor sets classId and
 * stores its arguments in the same five untyped fields, and invoke casts those fields back
 * according to classId. Case 0 retakes a pending review and then passes null to its callback. Case
 * 1 closes one open layer out of four states. Cases 2 and 4 launch a QR action's intent and report
 * a message if that fails, and case 3 copies QR text to the clipboard. Because a field means
 * something different under each constructor, any change to a constructor's assignments must be
 * matched in its branch of invoke.
 */
package app.kompakt.cameraplus.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import app.kompakt.cameraplus.QrAction
import app.kompakt.cameraplus.QrCode
import app.kompakt.cameraplus.R
import app.kompakt.cameraplus.Request

/** Shared camera-screen callback; [classId] selects which of the five actions runs. */
class CameraScreenKtExternalSyntheticLambda18 : Function0<Unit> {
    /**
     * The constructors set this to 0 to 4; any value other than 0 to 3 falls to the final branch,
     * which serves classId 4.
     */
    @JvmField val classId: Int
    /**
     * The role of each field depends on classId; for example, host holds a Context everywhere
     * except classId 1, where it holds the fourth Boolean state.
     */
    @JvmField val host: Any?
    @JvmField val source: Any?
    @JvmField val extra: Any?
    @JvmField val callback: Any?
    @JvmField val argument: Any?

    constructor(context: Context, code: QrCode, function: Function0<Any?>, function1: Function1<String, Any?>, s: String) {
        classId = 3
        host = context
        source = code
        extra = function
        callback = function1
        argument = s
    }

    constructor(state: MutableState<*>, context: Context, action: QrAction, s: String, state1: MutableState<*>) {
        classId = 4
        source = state
        host = context
        callback = action
        argument = s
        extra = state1
    }

    constructor(function: Function0<Any?>, context: Context, action: QrAction, function1: Function1<String, Any?>, s: String) {
        classId = 2
        source = function
        host = context
        extra = action
        callback = function1
        argument = s
    }

    constructor(function: Function0<Any?>, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>, state3: MutableState<*>) {
        classId = 1
        callback = function
        source = state
        extra = state1
        argument = state2
        host = state3
    }

    constructor(function: Function1<Nothing?, Any?>, state: MutableState<*>, request: Request?, context: Context, state1: MutableState<*>) {
        classId = 0
        callback = function
        source = state
        argument = request
        host = context
        extra = state1
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (classId) {
            // cameraRetake runs only when the review state holds a value, but the callback
            // receives null in both cases.
            0 -> {
                val state = source as MutableState<Review?>
                val value = state.value
                if (value != null) {
                    val state1 = extra as MutableState<String?>
                    cameraRetake(argument as Request?, host as Context, state, state1, value)
                }
                (callback as Function1<Nothing?, Any?>).invoke(null)
            }
            1 -> {
                // Closes the innermost open layer first; only when nothing is open does the callback run.
                val state = source as MutableState<Boolean?>
                // The source state is tested for null while the other three are tested for true.
                // For example, with source null, extra false and argument true, only argument is
                // set to false and the callback is not run, so each call closes at most one layer.
                if (state.value != null) {
                    state.value = null
                } else {
                    val state1 = extra as MutableState<Boolean>
                    if (state1.value) {
                        state1.value = false
                    } else {
                        val state2 = argument as MutableState<Boolean>
                        if (state2.value) {
                            state2.value = false
                        } else {
                            val state3 = host as MutableState<Boolean>
                            if (state3.value) {
                                state3.value = false
                            } else {
                                (callback as Function0<Any?>).invoke()
                            }
                        }
                    }
                }
            }
            // The source function runs before the launch is tried, so it runs even when the launch
            // fails.
            2 -> {
                val context = host as Context
                val action = extra as QrAction
                (source as Function0<Any?>).invoke()
                val result = runCatching {
                    // FLAG_ACTIVITY_NEW_TASK is needed because Android requires it when
                    // startActivity is called from a Context that is not an Activity.
                    context.startActivity(action.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                // runCatching catches any exception from the launch, such as no app handling the
                // intent; only then is argument passed to the callback as the message.
                if (result.exceptionOrNull() != null) {
                    (callback as Function1<String, Any?>).invoke(argument as String)
                }
            }
            3 -> {
                val context = host as Context
                val code = source as QrCode
                // For Wi-Fi codes the password is copied, falling back to the SSID.
                val text = if (code is QrCode.Wifi) {
                    code.password ?: code.ssid
                } else {
                    code.raw
                }
                val clipboard = context.getSystemService(ClipboardManager::class.java)
                // When no clipboard service is returned, nothing is copied, but both functions
                // below still run.
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.qr_clip_label), text))
                }
                (extra as Function0<Any?>).invoke()
                (callback as Function1<String, Any?>).invoke(argument as String)
            }
            else -> {
                // This is the state-based version of case 2. The source state is cleared before
                // the launch, and a failure stores argument in the extra state instead of calling
                // a function.
                val context = host as Context
                val action = callback as QrAction
                (source as MutableState<Any?>).value = null
                val result = runCatching {
                    context.startActivity(action.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                if (result.exceptionOrNull() != null) {
                    (extra as MutableState<String?>).value = argument as String
                }
            }
        }
    }
}
