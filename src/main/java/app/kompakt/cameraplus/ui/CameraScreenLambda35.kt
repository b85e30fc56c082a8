/*
 * A runnable that runs the finishing callback; the callback's single-use flag makes repeat runs do
 * nothing.
 */
package app.kompakt.cameraplus.ui

class CameraScreenLambda35(
    val lambda: FocusFinish,
    val classId: Int,
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                lambda.invoke()
            }

            else -> {
                lambda.invoke()
            }
        }
    }
}
