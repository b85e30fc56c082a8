package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableState
import app.kompakt.cameraplus.QrScanner
import app.kompakt.cameraplus.Request
import java.util.concurrent.Executor
import kotlin.jvm.internal.Ref

/** Holds the values captured together with the QR scanner on the camera screen. */
class CameraScreenKtExternalSyntheticLambda13(
    @JvmField val longRef: Ref.LongRef,
    @JvmField val executor: Executor,
    @JvmField val request: Request,
    @JvmField val scanner: QrScanner,
    @JvmField val state: MutableState<*>,
    @JvmField val state1: MutableState<*>
)
