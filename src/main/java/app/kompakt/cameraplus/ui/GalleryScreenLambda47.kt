package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable

/**
 * Re-runs SelectBar with the same captured arguments when Compose restarts this group.
 */
class GalleryScreenLambda47(
    val w: Int,
    val stage: Int,
    val variant: () -> Unit,
    val hand: () -> Unit,
    val shots: List<Triple<Glyph, String, () -> Unit>>,
    val preset: Int
) {
    @Composable
    operator fun invoke() {
        SelectBar(this.w, this.stage, this.variant, this.hand, this.shots)
    }
}
