/*
 * A function object that holds two slots and picks its job by classId. It serves album dialogs,
 * the camera preview, permission checks, video surfaces, picker results and the location opt-in.
 * Some branches only write Compose states or call a callback. Others return objects that Compose
 * keeps: a TextureView, or dispose results for effects. Album edits go through Albums, and picker
 * and location results also update KameraPlusApp state.
 */
package app.kompakt.cameraplus.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.TextureView
import androidx.activity.result.ActivityResult
import androidx.camera.video.Recording
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.contentDescription
import androidx.core.content.ContextCompat
import app.kompakt.cameraplus.Albums
import app.kompakt.cameraplus.Import
import app.kompakt.cameraplus.KameraPlusApp
import app.kompakt.cameraplus.Shot
import app.kompakt.cameraplus.Thumbs
import app.kompakt.cameraplus.Where

class PagingCallbacks(val classId: Int, val first: Any?, val second: Any?) :
    (Any?) -> Any {
    override fun invoke(input: Any?): Any {
        when (classId) {
            0 -> {
                val configuration = input as SemanticsConfiguration
                configuration.contentDescription = first as String
                // Disabled is set unless the callback returns exactly true, so null or false both
                // disable the element.
                if ((second as () -> Any?).invoke() != true)
                    configuration[SemanticsProperties.Disabled] = Unit
                return Unit
            }

            1 -> {
                val name = input as String
                (second as MutableState<Boolean>).value = false
                val album = Albums.create(name)
                (first as Nav).apply {
                    albumState.value = album.id
                    open(Screen.Album)
                }
                return Unit
            }

            2 -> {
                val typed = second as State<String>
                // Blank input is ignored. Otherwise the value is trimmed before the callback gets
                // it.
                if (typed.value.isNotBlank()) {
                    (first as (String) -> Any?).invoke(
                        typed.value.trim(),
                    )
                }
                return Unit
            }

            3 -> {
                val preview = first as PreviewView
                // The screen stays on while a Recording exists, but the state is read only when
                // this effect runs.
                preview.keepScreenOn = (second as MutableState<Recording?>).value != null
                // When the effect leaves, the screen may turn off again.
                return object : DisposableEffectResult { override fun dispose() { preview.keepScreenOn = false } }
            }

            // The CAMERA permission check result is stored as a Boolean state.
            4 -> {
                (second as MutableState<Boolean>).value =
                    ContextCompat.checkSelfPermission(
                        first as Context,
                        Manifest.permission.CAMERA,
                    ) ==
                            PackageManager.PERMISSION_GRANTED
                return Unit
            }

            5 -> {
                val ctx = input as Context
                // A new TextureView is made on each call, and its surface listener ties the video
                // state to the view.
                val view = TextureView(ctx)
                view.surfaceTextureListener =
                    VideoSurfaceListener(
                        first as VideoState,
                        ctx,
                        second as MutableState<() -> Unit>,
                    )
                return view
            }

            6 -> {
                val id = first as String?
                val dialog = second as MutableState<Boolean>
                val name = input as String
                if (id != null) {
                    // The read-map-save sequence locks on the Albums object. Only the album whose
                    // id matches gets the trimmed name, and the others are kept unchanged.
                    synchronized(Albums) {
                        val newList =
                            Albums.all.value.map {
                                if (it.id == id) {
                                    it.copy(name = name.trim())
                                } else {
                                    it
                                }
                            }
                        Albums.save(newList)
                    }
                }
                // The dialog closes even when id is null and nothing was renamed.
                dialog.value = false
                return Unit
            }

            7 -> {
                val result = input as ActivityResult
                // Only RESULT_OK forgets the shot's cached thumbnail and runs the callback. Any
                // other result changes nothing.
                if (result.resultCode == Activity.RESULT_OK) {
                    Thumbs.forget(first as Shot)
                    (second as () -> Any?).invoke()
                }
                return Unit
            }

            8 -> {
                val picked = input as Uri?
                if (picked != null) {
                    var external = false
                    // A pick that is not on the phone gets persistable read permission and is
                    // marked external, so the state ends true only for on-phone picks.
                    if (!Import.onPhone(picked)) {
                        // Keep read access to the picked location across restarts; failures are ignored
                        runCatching {
                            KameraPlusApp.ctx.contentResolver.takePersistableUriPermission(
                                picked,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION,
                            )
                        }
                        external = true
                    }
                    (first as MutableState<Boolean>).value = !external
                    val counter = second as MutableIntState
                    // The counter rises for every non-null pick, external or not. A null pick
                    // changes nothing.
                    counter.intValue += 1
                }
                return Unit
            }

            9 -> {
                // When the row leaves, its entry leaves the map.
                return object : DisposableEffectResult {
                    override fun dispose() { (first as HashMap<*, *>).remove((second as PagedScope.Row).key) }
                }
            }

            else -> {
                val counter = second as MutableIntState
                // The counter rises before the permission check, so it changes even when location
                // access is not allowed.
                counter.intValue += 1
                val allowed = Where.allowed(first as Context)
                if (allowed) {
                    val prefs = KameraPlusApp.prefs
                    // The opt-in is written both to the live state and to the stored "location"
                    // preference.
                    prefs.location.value = true
                    prefs.preferences.edit().putBoolean("location", true).apply()
                }
                return Unit
            }
        }
    }
}
