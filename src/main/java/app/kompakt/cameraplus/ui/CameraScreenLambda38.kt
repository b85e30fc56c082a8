/*
 * One callable stands for several single-argument callbacks: classId picks the branch, and first,
 * second and third hold that branch's captured values, cast back to the types it needs. The
 * branches hand a camera bitmap to an executor, set accessibility semantics, register media change
 * observers inside a disposable effect, count row layout changes and fill a paged scope with
 * items. Every branch except 3 returns Unit.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.camera.video.`Recorder$$ExternalSyntheticLambda12`
import androidx.compose.foundation.text.`TextLinkScope$StyleAnnotation$1$1$invoke$$inlined$onDispose$1`
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.stateDescription
import androidx.cursoradapter.widget.`CursorAdapter$ChangeObserver`
import app.kompakt.cameraplus.Find
import com.mudita.mmd.`ThemeMMDKt$ThemeMMD$1`
import java.util.HashMap
import java.util.concurrent.Executor

// Several single-argument callbacks, chosen by classId.
class CameraScreenLambda38(
    val `first`: Any?,
    val `second`: Any?,
    val `third`: Any?,
    val classId: Int,
) : (Any?) -> Any? {
    /**
     * Stores context first and the two states after it, and fixes classId to 3 to match the casts
     * in that branch.
     */
    constructor(state: MutableState<*>, state1: MutableState<*>, context: Context) : this(
        context,
        state,
        state1,
        3
    )

    /**
     * Stores the state second and the text third, so callers pass arguments in a different order
     * from the stored slots.
     */
    constructor(target: Any?, text: String, state: MutableState<*>, classId: Int) : this(
        target,
        state,
        text,
        classId
    )

    override fun invoke(input: Any?): Any? {
        val unit = Unit
        when (classId) {
            0 -> {
                val bitmap = input as Bitmap
                val image = bitmap.asImageBitmap()
                // The conversion runs on the calling thread, and the image and both states go to a
                // runnable that runs on the executor held in first.
                val lambda = `Recorder$$ExternalSyntheticLambda12`(
                    image,
                    `second` as MutableState<*>,
                    `third` as MutableState<*>,
                    19
                )
                (`first` as Executor).execute(lambda)
                return unit
            }

            1 -> {
                val configuration = input as SemanticsConfiguration
                val videoState = `first` as VideoState
                configuration.customActions = listOf(
                    CustomAccessibilityAction(
                        if (videoState.playing) `second` as String else `third` as String,
                        GalleryScreenLambda78(videoState, 5)
                    )
                )
                return unit
            }

            2 -> {
                val configuration = input as SemanticsConfiguration
                configuration.contentDescription = `first` as String
                // The state description is set only while the flag in second is true.
                if ((`second` as MutableState<Boolean>).value) configuration.stateDescription =
                    `third` as String
                return unit
            }

            3 -> {
                input as DisposableEffectScope
                // The handler is bound to the main looper and passed to the observer together with
                // the state in second.
                val handler = Handler(Looper.getMainLooper())
                val observer = `CursorAdapter$ChangeObserver`(
                    `second` as MutableState<*>,
                    handler,
                    2
                )
                val iterator = (`third` as MutableState<List<String>>).value.iterator()
                val context = `first` as Context
                while (true) {
                    if (!iterator.hasNext()) {
                        // After every volume has been tried, this returns a disposal result built
                        // from the context and the same observer; an empty list registers nothing
                        // but still returns it.
                        return `TextLinkScope$StyleAnnotation$1$1$invoke$$inlined$onDispose$1`(4, context, observer)
                    }
                    val next = iterator.next()
                    try {
                        // Each entry is a volume name; failures to register are ignored.
                        context.contentResolver.registerContentObserver(
                            MediaStore.Files.getContentUri(next),
                            true,
                            observer
                        )
                    } catch (exception: Throwable) {
                        // The failure is wrapped and dropped, so one bad volume does not stop the
                        // loop.
                        Result.failure<Unit>(exception)
                    }
                }
            }

            4 -> {
                val coordinates = input as LayoutCoordinates
                val parent = coordinates.parentLayoutCoordinates
                // The position is measured against the parent, or taken as zero when the node has
                // no parent.
                val offset =
                    if (parent != null) parent.localPositionOf(coordinates, Offset.Zero) else Offset.Zero
                val position = offset.y.toInt()
                val bounds = coordinates.size.height
                val hash = Pair(position, bounds)
                val row = `second` as PagedScope.Row
                val hashMap = `first` as HashMap<Any?, Any?>
                // Count a change whenever the row's position or height differs from what was stored.
                if (hashMap.put(row.key, hash) != hash) {
                    // put returns the previous pair, so the first layout of a key also counts. A
                    // row at (120, 48) laid out again at (120, 48) adds nothing, while a move to
                    // (130, 48) adds one.
                    val state = `third` as ParcelableSnapshotMutableIntState
                    state.intValue = state.intValue + 1
                }
                return unit
            }

            else -> {
                val scope = input as PagedScope
                val finds = `first` as List<Find>
                val highlight = `second` as MutableState<*>
                var i = 0
                for (find in finds) {
                    // Keys run find0, find1 and so on in list order, and all comes after them.
                    scope.item(
                        "find$i",
                        composableLambdaInstance(2016852094, true, PinPadContentLambda(6, find, highlight))
                    )
                    i++
                }
                scope.item(
                    "all",
                    composableLambdaInstance(644405615, true, `ThemeMMDKt$ThemeMMD$1`(3, finds))
                )
                var index = 0
                // Paragraphs are split on blank lines: "a\n\nb" gives p0 and p1, and an empty text
                // still gives one item, p0.
                for (paragraph in (`third` as String).split("\n\n")) {
                    scope.item(
                        "p$index",
                        composableLambdaInstance(2016852094, true, `ThemeMMDKt$ThemeMMD$1`(4, paragraph))
                    )
                    index++
                }
                return unit
            }
        }
    }
}
