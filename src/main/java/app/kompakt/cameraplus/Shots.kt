package app.kompakt.cameraplus

// WIP: written in full with the gallery's Shots; the start calls these two.
object Shots {
    fun clearOrphans() {}
    suspend fun redateOwn() {}
}
