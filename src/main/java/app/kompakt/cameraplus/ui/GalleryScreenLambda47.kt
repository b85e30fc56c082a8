package app.kompakt.cameraplus.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import kotlin.collections.builders.ListBuilder

/**
 * Re-runs SelectBar with the same captured arguments when Compose restarts this group. The
 * incoming changed value is ignored; instead, preset with its lowest bit set goes through
 * updateChangedFlags.
 */
class GalleryScreenLambda47(
    val w: Int,
    val stage: Int,
    val variant: () -> Unit,
    val hand: () -> Unit,
    val shots: ListBuilder<*>,
    val preset: Int
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        val flags: Int = AnchoredGroupPath.updateChangedFlags(this.preset or 1)
        SelectBar(this.w, this.stage, this.variant, this.hand, this.shots, composer, flags)
    }
}
