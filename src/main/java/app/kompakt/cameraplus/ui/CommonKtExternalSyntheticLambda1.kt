/*
 * Stores the arguments of one Header or SwitchRow call and replays that call when invoked. classId
 * is fixed by the chosen constructor and tells invoke how to cast the untyped fields second and
 * content back.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable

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
) {
    constructor(
        title: String,
        onClick: () -> Unit,
        enabled: Boolean,
        content: @Composable () -> Unit,
        changed: Int,
        defaults: Int
    ) : this(0, title, enabled, onClick, content, changed, defaults)
    constructor(
        title: String,
        enabled: Boolean,
        subtitle: String,
        content: (Boolean) -> Unit,
        changed: Int,
        defaults: Int
    ) : this(1, title, enabled, subtitle, content, changed, defaults)
    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> Header(title, second as Function0<Unit>, enabled, content as @Composable () -> Unit)
            else -> SwitchRow(title, enabled, second as String, content as (Boolean) -> Unit)
        }
    }
}
