/*
 * Adapts a Kotlin function to Runnable; run simply invokes it.
 */
package app.kompakt.cameraplus.ui

private class FunctionRunnable(
    val function: () -> Unit,
) : Runnable {
    override fun run() {
        function()
    }
}
