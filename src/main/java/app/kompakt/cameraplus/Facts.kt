package app.kompakt.cameraplus

/** The exposure values a picture was taken at. A field the device doesn't report is null. */
data class Facts(
    val exposureNs: Long?,
    val iso: Int?,
    val aperture: Float?,
    val focalMm: Float?,
    val flashFired: Boolean?,
)
