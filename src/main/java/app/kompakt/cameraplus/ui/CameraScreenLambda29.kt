/*
 * Serves seven unrelated actions through one callback selected by classId, each reading target and
 * extra as a different type.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import app.kompakt.cameraplus.Albums
import app.kompakt.cameraplus.Shot
import java.time.LocalDate
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.Executor
import kotlin.jvm.internal.Ref

@Suppress("UNCHECKED_CAST")
class CameraScreenLambda29(
    val target: Any?,
    val extra: Any?,
    val state: MutableState<Any?>,
    val classId: Int
) : () -> Any? {

    /**
     * This constructor takes state before extra and swaps them back into the primary order.
     */
    constructor(target: Any?, state: MutableState<Any?>, extra: Any?, classId: Int) : this(target, extra, state, classId)

    override fun invoke(): Any? {
        when (classId) {
            0 -> { (target as Executor).execute(CameraScreenLambda31(extra as Ref.BooleanRef, state as MutableState<Boolean>, 1)) }
            1 -> { val row = target as Row
        // The id "new" only sets state to true. For "out" the callback receives null, and any
        // other id is passed through unchanged.
        if (row.id == "new") state.value = true else (extra as (String?) -> Unit)(if (row.id == "out") null else row.id) }
            2 -> { state.value = null; (extra as MutableState<Any?>).value = null; (target as Nav?)?.open(Screen.Gallery) }
            3 -> { (target as Array<Any?>)[0] = PagingLambda18(5, state, extra as ZoomState) }
            4 -> {
                // Keeps the shots whose uri is in the selected set, in the order of the source
                // list. An empty selection yields an empty list.
                val list = ArrayList<Any?>(); val iterator = (target as List<Any?>).iterator(); while (iterator.hasNext()) { val next = iterator.next(); if ((state.value as Set<*>).contains((next as Shot).uri)) list.add(next) }
                (extra as MutableState<Any?>).value = list }
            5 -> { val album = target as String?
        val nav = extra as Nav
        state.value = false
        // Filtering Albums.all and saving the result both happen inside one block synchronized on
        // Albums. A null album saves nothing, but the screen still goes back.
        if (album != null) synchronized(Albums) { Albums.save(Albums.all.value.filter { it.id != album }) }
        nav.back() }
            // Picking a date also resets the int state to 0.
            6 -> { state.value = target as LocalDate
        (extra as MutableIntState).intValue = 0 }
            else -> {
                // read only so that the state is tracked
                (state as MutableIntState).intValue
                // Yields the Int from the first part of the pair stored under extra, or null when
                // the key is absent. This is the only branch that returns something other than
                // Unit.
                return (target as HashMap<Any?, Any?>)[extra]?.let { (it as Pair<*, *>).first as Int? } }
        }
        return Unit
    }
}
