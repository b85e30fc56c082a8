/*
 * A function object whose four untyped slots are read differently for each classId. Branches 0, 2
 * and 3 add two custom accessibility actions to a SemanticsConfiguration, built from label strings
 * and from action or state objects. Branch 1 sends work to an executor. Branch 4 starts watching
 * storage volumes and USB devices inside a DisposableEffect. Branch 5 resets four states. The list
 * constructor builds the share-target case, which adds one paged item per target.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.storage.StorageManager
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.stateDescription
import androidx.core.content.ContextCompat
import app.kompakt.cameraplus.Shot
import app.kompakt.cameraplus.Sharing.Target
import app.kompakt.cameraplus.UsbChangesReceiver
import java.util.concurrent.Executor

class PagingSemantics : (Any?) -> Any {
    val classId: Int
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?

    constructor(label1: Any?, label2: Any?, action1: Any?, action2: Any?, classId: Int) {
        this.classId = classId
        this.first = label1
        this.second = label2
        this.third = action1
        this.fourth = action2
    }

    constructor(
        targets: List<*>,
        context: Context,
        shots: List<*>,
        onPick: () -> Any?,
    ) {
        // classId 6 matches no when branch, so invoke falls through to the share-target loop at
        // the end.
        this.classId = 6
        this.first = targets
        this.second = context
        this.third = onPick
        // The slot order differs from the argument order: third holds onPick and fourth holds the
        // list cast to List<Shot> for each item.
        this.fourth = shots
    }

    override fun invoke(input: Any?): Any {
        when (classId) {
            0 -> {
                val configuration = input as SemanticsConfiguration
                // The third and fourth slots must be () -> Any? functions, each wrapped in a
                // PageTurnAction with code 6 or 7.
                configuration.customActions =
                    listOf(
                        CustomAccessibilityAction(
                            label = first as String,
                            action = PageTurnAction(6, third as () -> Any?),
                        ),
                        CustomAccessibilityAction(
                            label = second as String,
                            action = PageTurnAction(7, fourth as () -> Any?),
                        ),
                    )
                return Unit
            }

            1 -> {
                // Nothing runs on the calling thread: the text, the LongArray and both states are
                // passed to a lambda that the executor in the first slot runs.
                val text = input as String
                // The lambda marks when a code was last seen and shows the code, unless the QR panel
                // is open.
                (first as Executor).execute {
                    (second as LongArray)[0] = SystemClock.elapsedRealtime()
                    if ((fourth as MutableState<*>).value != true) LevelStateUpdate(7, third as MutableState<Any?>)(text)
                }
                return Unit
            }

            2 -> {
                val configuration = input as SemanticsConfiguration
                configuration.stateDescription = first as String
                // Both actions share the same ZoomState from the fourth slot and differ only by
                // their code, 2 or 3.
                configuration.customActions =
                    listOf(
                        CustomAccessibilityAction(
                            label = second as String,
                            action = { GalleryScreenLambda64(fourth as ZoomState, 2)() == true },
                        ),
                        CustomAccessibilityAction(
                            label = third as String,
                            action = { GalleryScreenLambda64(fourth as ZoomState, 3)() == true },
                        ),
                    )
                return Unit
            }

            3 -> {
                val configuration = input as SemanticsConfiguration
                configuration.contentDescription = first as String
                configuration.customActions =
                    listOf(
                        CustomAccessibilityAction(
                            label = second as String,
                            action = GalleryVideoAction(fourth as VideoState, 3),
                        ),
                        CustomAccessibilityAction(
                            label = third as String,
                            action = GalleryVideoAction(fourth as VideoState, 4),
                        ),
                    )
                return Unit
            }

            4 -> {
                val effectScope = input as DisposableEffectScope
                val ctx = first as Context
                // getSystemService may return null. In that case no volume callback is registered,
                // and only the USB receiver is set up.
                val storage = ctx.getSystemService(StorageManager::class.java)
                val state = third as MutableState<*>
                val onVolumeChange = CardChangesCallback(second as MutableState<*>, state)
                if (storage != null) {
                    // Volume callbacks arrive on the main executor, so they can write the Compose
                    // states directly.
                    storage.registerStorageVolumeCallback(ctx.mainExecutor, onVolumeChange)
                }
                val handler = Handler(Looper.getMainLooper())
                val usbReceiver = UsbChangesReceiver(handler, state, fourth as MutableIntState, 1)
                // The receiver is exported so that system USB attach and detach broadcasts reach
                // it.
                ContextCompat.registerReceiver(ctx, usbReceiver,
                    IntentFilter().apply {
                        addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                        addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                    },
                    ContextCompat.RECEIVER_EXPORTED,
                )
                // The returned object is the effect's dispose result and receives every registered
                // object, including a possibly null StorageManager.
                return CardChangesDisposable(storage, onVolumeChange, effectScope, handler, ctx, usbReceiver)
            }

            5 -> {
                // A false input leaves all four states as they are. A true input sets them to
                // true, null, an empty string and null.
                if ((input as Boolean)) {
                    (first as MutableState<Any?>).value = true
                    (second as MutableState<Any?>).value = null
                    (third as MutableState<Any?>).value = ""
                    (fourth as MutableState<Any?>).value = null
                }
                return Unit
            }
        }
        val scope = input as PagedScope
        for (target in first as List<Target>) {
            // The flattened component name is the item key, so two targets with the same component
            // get the same key.
            val key = target.component.flattenToString()
            scope.item(key) {
                ShareTargetRow(
                    second as Context,
                    target,
                    scope,
                    fourth as List<Shot>,
                    third as () -> Unit,
                )
            }
        }
        return Unit
    }
}
