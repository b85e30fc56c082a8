/*
 * Detaches and reattaches the preview's surface provider as review state changes, with
 * heldForReview remembering that a detach came from review.
 */
package app.kompakt.cameraplus.ui

import androidx.camera.core.Preview
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState

/**
 * Keep the viewfinder unbound while reviewing a frozen frame,
 * and bind it again only once the review is dismissed and the live view isn't paused.
 */
internal fun cameraBindPreviewToReview(
    view: PreviewView,
    viewfinder: MutableState<Preview?>,
    review: MutableState<Review?>,
    paused: MutableState<Boolean>,
    heldForReview: MutableState<Boolean>,
) {
    // Without a bound Preview nothing changes.
    val preview = viewfinder.value ?: return
    if (review.value != null && !paused.value) {
        // Only a detach made here sets the flag, so only that detach is undone later.
        preview.setSurfaceProvider(null); heldForReview.value = true
    } else if (review.value == null && heldForReview.value) {
        heldForReview.value = false
        // When paused, the flag still clears but the surface stays detached.
        if (!paused.value) preview.setSurfaceProvider(view.surfaceProvider)
    }
}
