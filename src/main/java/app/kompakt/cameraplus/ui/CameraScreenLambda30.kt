/*
 * Handles one argument in three ways chosen by classId: it posts a failure to an executor, deletes
 * the selected gallery shots, or fills a paged settings scope with video size, steadiness and
 * focus rows. The five stored values mean different things in each branch.
 */
package app.kompakt.cameraplus.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import app.kompakt.cameraplus.Shot
import app.kompakt.cameraplus.Steadiness
import app.kompakt.cameraplus.VideoFocus
import app.kompakt.cameraplus.VideoSize
import java.util.concurrent.Executor
import kotlin.jvm.internal.Ref

class CameraScreenLambda30 private constructor(
    val classId: Int,
    val first: Any,
    val second: Any,
    val third: Any,
    val state3: MutableState<Any?>,
    val state4: MutableState<Any?>
) : (Any?) -> Any? {

    /**
     * Used for classId 1 and the settings branch. Its parameters arrive in a different order than
     * they are stored: state3 and state4 first, then first, second and third.
     */
    constructor(
        state3: MutableState<Any?>, state4: MutableState<Any?>, first: MutableState<Any?>,
        second: MutableState<Any?>, third: MutableState<Any?>, classId: Int
    ) : this(classId, first, second, third, state3, state4)

    /**
     * Always builds classId 0, storing the executor, flag reference and text.
     */
    constructor(
        executor: Executor, ref: Ref.BooleanRef, text: String, state3: MutableState<Any?>, state4: MutableState<Any?>
    ) : this(0, executor, ref, text, state3, state4)

    /**
     * Class 0 hands a failure to the executor, class 1 passes the selected shots on after an
     * activity result, and the rest fills the video settings page.
     */
    override fun invoke(arg: Any?): Any? {
        when (classId) {
            // The argument must be a Throwable or the cast throws. Unless the flag is set, the task
            // posted to the executor shows the text in state3 and clears state4.
            0 -> { arg as Throwable; (first as Executor).execute { if (!(second as Ref.BooleanRef).element) { state3.value = third; state4.value = false } } }
            // A null shot list in state3 is treated as empty. Only shots whose uri is in the
            // state4 set are passed to galleryScreenDeleted.
            1 -> { galleryScreenDeleted(first as MutableState<Boolean>, state4 as MutableState<Set<Uri>>, second as MutableState<Boolean>, third as MutableIntState, (state3.value as List<Any?>?).orEmpty().filter { (state4.value as Set<*>).contains((it as Shot).uri) }) }
            else -> { arg as PagedScope
        // Each VideoSize entry becomes one item keyed by its name and tied to state3.
        for (res in VideoSize.entries) { val key = res.name; val row = VideoChoiceRow(3, res, state3); arg.item(key) { row() } }
        arg.item("steadyTitle", ComposableSingletonsSettingsScreens.lambda_1)
        // Standard is skipped only when state4 holds exactly false; a null state4 still shows it.
        // For example, with state4 false every level but Standard is listed.
        val active = first as MutableState<Any?>; for (level in Steadiness.entries) { if (level == Steadiness.Standard && state4.value == false) continue; val key = level.name; val row = VideoChoiceRow(4, level, active); arg.item(key) { row() } }
        // The pause row is added only while Smooth is the active level.
        if (active.value == Steadiness.Smooth) arg.item("pause") { AlbumsScreenLambda(5, second as MutableState<Any?>)() }
        arg.item("focusTitle", ComposableSingletonsSettingsScreens.lambda_2)
        // Focus rows are keyed by entry name and bound to the state held in third.
        for (focus in VideoFocus.entries) { val key = focus.name; val row = VideoChoiceRow(5, focus, third as MutableState<Any?>); arg.item(key) { row() } } }
        }
        // Every branch returns Unit.
        return Unit
    }
}
