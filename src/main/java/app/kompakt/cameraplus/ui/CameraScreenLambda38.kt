/*
 * One callable stands for several single-argument callbacks: classId picks the branch, and first,
 * second and third hold that branch's captured values, cast back to the types it needs. The
 * branches hand a camera bitmap to an executor, set accessibility semantics, register media change
 * observers inside a disposable effect, count row layout changes and fill a paged scope with
 * items. Every branch except 3 returns Unit.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import android.database.ContentObserver
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.stateDescription
import app.kompakt.cameraplus.Doc
import app.kompakt.cameraplus.Find
import app.kompakt.cameraplus.R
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
        when (classId) {
            0 -> {
                val bitmap = input as Bitmap
                val image = bitmap.asImageBitmap()
                // The conversion runs on the calling thread; the executor held in first then puts
                // the image in the state in second, while the flag in third still holds.
                (`first` as Executor).execute { if ((`third` as MutableState<Boolean>).value) (`second` as MutableState<Any?>).value = image }
                return Unit
            }

            1 -> {
                val configuration = input as SemanticsConfiguration
                val videoState = `first` as VideoState
                configuration.customActions = listOf(
                    CustomAccessibilityAction(
                        if (videoState.playing) `second` as String else `third` as String,
                    ) { PlayPauseToggle(videoState.playing, videoState)(); true }
                )
                return Unit
            }

            2 -> {
                val configuration = input as SemanticsConfiguration
                configuration.contentDescription = `first` as String
                // The state description is set only while the flag in second is true.
                if ((`second` as MutableState<Boolean>).value) configuration.stateDescription =
                    `third` as String
                return Unit
            }

            3 -> {
                input as DisposableEffectScope
                // The handler is bound to the main looper, so each change counts up the state in
                // second there.
                val handler = Handler(Looper.getMainLooper())
                val observer = object : ContentObserver(handler) {
                    override fun onChange(selfChange: Boolean) { (`second` as MutableIntState).intValue++ }
                }
                val iterator = (`third` as MutableState<List<String>>).value.iterator()
                val context = `first` as Context
                while (true) {
                    if (!iterator.hasNext()) {
                        // After every volume has been tried, this returns a disposal result that
                        // unregisters the same observer; an empty list registers nothing but still
                        // returns it.
                        return object : DisposableEffectResult {
                            override fun dispose() = context.contentResolver.unregisterContentObserver(observer)
                        }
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
                    val state = `third` as MutableIntState
                    state.intValue = state.intValue + 1
                }
                return Unit
            }

            else -> {
                val scope = input as PagedScope
                val finds = `first` as List<Find>
                val highlight = `second` as MutableState<Find?>
                var i = 0
                for (find in finds) {
                    // Keys run find0, find1 and so on in list order, and all comes after them.
                    scope.item("find$i") { SettingsLink(stringResource(find.kind.title), find.text) { PagingLambda18(15, find, highlight)() } }
                    i++
                }
                scope.item("all") { if (finds.isNotEmpty()) SectionTitle(stringResource(R.string.text_all)) }
                var index = 0
                // Paragraphs are split on blank lines: "a\n\nb" gives p0 and p1, and an empty text
                // still gives one item, p0.
                for (paragraph in (`third` as String).split("\n\n")) {
                    scope.item("p$index") { DocBlock(Doc.Block.Para(paragraph)) }
                    index++
                }
                return Unit
            }
        }
    }
}
