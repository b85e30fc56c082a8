/*
 * Restart lambda for two small composables sharing one class. The constructor's parameter order
 * sets kind: Boolean first gives kind 0, Modifier first gives kind 1. invoke redraws Tick for kind
 * 0 and PlayMark otherwise, with the same stored modifier, value and flags.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

// Several lambdas share this class; kind picks which body runs.
class GalleryScreenLambda52 : (ComposerImpl, Int) -> Unit {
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

    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (this.kind) {
            // changed1 gets its lowest bit set and passes through updateChangedFlags, while
            // changed2 is passed as stored; the incoming changed is not read.
            0 -> Tick(AnchoredGroupPath.updateChangedFlags(this.changed1 or 1), this.changed2, composer, this.modifier, this.value)
            else -> PlayMark(AnchoredGroupPath.updateChangedFlags(this.changed1 or 1), this.changed2, composer, this.modifier, this.value)
        }
    }
}
