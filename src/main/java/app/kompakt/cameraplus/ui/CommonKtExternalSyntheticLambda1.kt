/*
 * Stores the arguments of one Header or SwitchRow call and replays that call when invoked with a
 * ComposerImpl. classId is fixed by the chosen constructor and tells invoke how to cast the
 * untyped fields second and content back.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

/**
 * The primary constructor is private, so classId can only be 0 or 1 from the public constructors,
 * and it always matches the types put into second and content.
 */
class CommonKtExternalSyntheticLambda1 private constructor(
    val classId: Int,
    val title: String,
    val enabled: Boolean,
    val second: Any,
    val content: Any,
    val changed: Int,
    val defaults: Int
) : Function2<ComposerImpl, Int, Unit> {
    constructor(
        title: String,
        onClick: () -> Unit,
        enabled: Boolean,
        content: Function2<ComposerImpl?, Int?, Unit?>,
        changed: Int,
        defaults: Int
    ) : this(0, title, enabled, onClick, content, changed, defaults)
    constructor(
        title: String,
        enabled: Boolean,
        subtitle: String,
        content: Function1<ComposerImpl, Unit?>,
        changed: Int,
        defaults: Int
    ) : this(1, title, enabled, subtitle, content, changed, defaults)
    override fun invoke(p1: ComposerImpl, p2: Int) {
        // Ors bit 0 into the saved mask and runs it through updateChangedFlags; the callee
        // receives that result, not the raw mask.
        val chchg = AnchoredGroupPath.updateChangedFlags(changed or 1)
        val title = title
        when (classId) {
            0 -> Header(title, second as Function0<Unit>, enabled, content as Function2<ComposerImpl?, Int?, Unit?>, p1, chchg, defaults)
            else -> SwitchRow(title, enabled, second as String, content as Function1<ComposerImpl, Unit?>, p1, chchg, defaults)
        }
    }
}
