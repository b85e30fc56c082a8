/*
 * Restart lambda for two small composables sharing one class. The constructor's parameter order
 * sets kind: Boolean first gives kind 0, Modifier first gives kind 1. invoke redraws Tick for kind
 * 0 and PlayMark otherwise, with the same stored modifier and value.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Several lambdas share this class; kind picks which body runs.
class GalleryScreenLambda52 {
    val kind: Int
    val modifier: Modifier
    val value: Boolean
    val changed1: Int
    val changed2: Int

    constructor(value: Boolean, modifier: Modifier, changed1: Int, changed2: Int) {
        this.kind = 0
        this.value = value
        this.modifier = modifier
        this.changed1 = changed1
        this.changed2 = changed2
    }

    constructor(modifier: Modifier, value: Boolean, changed1: Int, changed2: Int) {
        this.kind = 1
        this.modifier = modifier
        this.value = value
        this.changed1 = changed1
        this.changed2 = changed2
    }

    @Composable
    operator fun invoke() {
        when (this.kind) {
            0 -> Tick(this.value, this.modifier)
            else -> PlayMark(this.modifier, this.value)
        }
    }
}
