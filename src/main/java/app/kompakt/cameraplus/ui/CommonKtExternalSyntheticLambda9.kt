/*
 * Replays a TopIcon or WhenHeader call. Both calls receive the saved colour and onClick, while
 * first and second are held as Any and cast back according to classId, which each constructor
 * fixes.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class CommonKtExternalSyntheticLambda9 private constructor(
    val classId: Int,
    val first: Any,
    val second: Any,
    val color: Color,
    val onClick: () -> Unit,
    val changed: Int
) {
    /**
     * Sets classId 0: first holds the Glyph and second holds the name String for TopIcon.
     */
    constructor(
        glyph: Glyph,
        name: String,
        color: Color,
        onClick: () -> Unit,
        changed: Int
    ) : this(0, glyph, name, color, onClick, changed)
    /**
     * Sets classId 1: first holds onOther and second holds the composable content, which
     * WhenHeader takes after the colour and onClick.
     */
    constructor(
        color: Color,
        onClick: () -> Unit,
        onOther: Function0<Unit?>,
        content: @Composable BoxWithConstraintsScope.() -> Unit,
        changed: Int
    ) : this(1, onOther, content, color, onClick, changed)
    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> TopIcon(first as Glyph, second as String, color, onClick)
            else -> WhenHeader(color, onClick, first as Function0<Unit>, second as @Composable BoxWithConstraintsScope.() -> Unit)
        }
    }
}
