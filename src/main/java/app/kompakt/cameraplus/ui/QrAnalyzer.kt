/*
 * The viewfinder's analyzer: it reads QR codes from the frames with the scanner, from frames at
 * least 200 ms apart and not for another app's capture, and shows a new code while its sheet is
 * closed.
 */
package app.kompakt.cameraplus.ui

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableState
import app.kompakt.cameraplus.QrScanner
import app.kompakt.cameraplus.Request
import java.util.concurrent.Executor
import kotlin.jvm.internal.Ref

/** Holds the values captured together with the QR scanner on the camera screen. */
class QrAnalyzer(
    @JvmField val lastScan: Ref.LongRef,
    @JvmField val executor: Executor,
    @JvmField val request: Request?,
    @JvmField val scanner: QrScanner,
    @JvmField val qr: MutableState<*>,
    @JvmField val qrOpen: MutableState<*>
) : ImageAnalysis.Analyzer {
    override fun analyze(image: ImageProxy) {
        val at = image.imageInfo.timestamp
        val text = image.use { if (request == null && at - lastScan.element >= 200_000_000L) { lastScan.element = at; scanner.scan(it) } else null }
        if (text == null) return
        PagingSemantics(executor, scanner.seen, qr, qrOpen, 1)(text)
    }
}
