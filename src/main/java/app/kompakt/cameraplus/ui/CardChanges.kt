/*
 * The import screen's watch on the phone's SD card slot (CardChangesCallback) and its end
 * (CardChangesDisposable), which also ends the USB watch that PagingSemantics #4 sets up.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import android.os.Handler
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import app.kompakt.cameraplus.Import
import app.kompakt.cameraplus.UsbChangesReceiver

/** A card put in, taken out or mounted anew: [card] follows it, and the list found is dropped,
 *  which makes the screen look again. */
class CardChangesCallback(private val card: MutableState<*>, private val found: MutableState<*>) :
    StorageManager.StorageVolumeCallback() {
    override fun onStateChanged(volume: StorageVolume) {
        @Suppress("UNCHECKED_CAST")
        (card as MutableState<Import.Card?>).value = Import.card()
        @Suppress("UNCHECKED_CAST")
        (found as MutableState<Any?>).value = null
    }
}

/** Stops both watches when the import screen leaves. */
class CardChangesDisposable(
    private val storage: StorageManager?,
    private val onVolumeChange: CardChangesCallback,
    scope: DisposableEffectScope,
    private val usb: Handler,
    private val ctx: Context,
    private val onUsbChange: UsbChangesReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        storage?.unregisterStorageVolumeCallback(onVolumeChange)
        usb.removeCallbacksAndMessages(null)
        runCatching { ctx.unregisterReceiver(onUsbChange) }
    }
}
