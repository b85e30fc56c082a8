/*
 * Suspends until the given zoom state has reached factor 1f.
 */
package app.kompakt.cameraplus.ui

/** Setzt den Zoom auf 1 zurück. */
internal suspend fun resetZoom(zoom: ZoomState) {
    zoom.zoomTo(1f)
}
