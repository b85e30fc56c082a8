/*
 * Adapts a Kotlin function to Runnable; run simply invokes it.
 */
package app.kompakt.cameraplus.ui

internal class FunctionRunnable(
    val function: () -> Unit,
) : Runnable {
    override fun run() {
        function()
    }
}
