/*
 * Handles a camera capture request from another app by working out where the caller wants the
 * media written, then hands a photo or video request to the Compose camera screen inside the
 * theme. The destination comes from EXTRA_OUTPUT, or failing that from the first ClipData item. It
 * is kept only when it is a content URI outside this app's own providers and, for MediaStore, not
 * owned by this app. Only the video capture action reads duration and size limits.
 */
package app.kompakt.cameraplus

import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.kompakt.cameraplus.ui.CameraScreen
import com.mudita.mmd.ThemeMMD

class CaptureActivity : ComponentActivity() {

    class Result(val saved: Uri?, val small: Bitmap?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideStatusBar()

        /**
         * Returns null when the intent carries no candidate URI or the candidate is rejected, and
         * the request is then built with a null uri.
         */
        fun callerMediaUri(): Uri? {
            // prefer EXTRA_OUTPUT, else the first ClipData item
            val output: Uri? = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
            val fromClipData = output ?: intent.clipData
                ?.takeIf { it.itemCount > 0 }
                ?.getItemAt(0)
                ?.uri

            // only accept a content uri that does not belong to this app
            return fromClipData?.takeIf {
                // Any scheme other than content, such as file, is rejected.
                if (it.scheme != ContentResolver.SCHEME_CONTENT) return@takeIf false

                val auth = it.authority ?: return@takeIf false

                // we cant save output to self: authorities starting with the package name are our own
                if (auth.startsWith(packageName)) return@takeIf false

                // authorities of this app's own providers
                val ownAuthorities = runCatching {
                    // A provider's authority string may list several authorities separated by
                    // semicolons, so each is split out. If the lookup throws, the list is empty
                    // and only the package-name prefix check still excludes this app.
                    packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS)
                        .providers
                        .orEmpty()
                        .flatMap { (it.authority ?: "").split(";") }
                }.getOrDefault(emptyList())

                // we cant save output to self, self owned mediastore resolved uri as well
                if (auth !in ownAuthorities)
                    // A MediaStore URI is accepted only if its row is not owned by this app.
                    if (auth == MediaStore.AUTHORITY) {
                        it.isForeignPackage()
                    } else {
                        // Any other foreign content authority is accepted as is.
                        true
                    }
                else {
                    false
                }
            }
        }

        /**
         * Every action except ACTION_VIDEO_CAPTURE, including a missing action, gives a photo
         * request. For video, the duration limit is read in seconds and scaled, so 30 becomes
         * 30000 ms. An absent limit gives 0 for both duration and size.
         */
        val request =
            if (intent.action != MediaStore.ACTION_VIDEO_CAPTURE)
                Request.Photo(callerMediaUri())
            else
                Request.Video(
                    output = callerMediaUri(),
                    limitMs = 1000L * intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0),
                    limitBytes = intent.getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, 0L)
                )

        setContent {
            ThemeMMD {
                CameraScreen(request = request, onDone = ::done)
            }
        }
    }

    /** Hands [result] back to the caller and closes: the saved uri as the data, and the small
     *  picture as the "data" extra when there is one. */
    private fun done(result: Result) {
        setResult(RESULT_OK, Intent().setData(result.saved).apply {
            if (result.small != null) putExtra("data", result.small)
        })
        finish()
    }

    /** True unless the MediaStore row's owner_package_name is this app. */
    private fun Uri.isForeignPackage(): Boolean {
        // Null when the query throws, returns no cursor or finds no row. Null never equals
        // packageName, so such URIs count as foreign and are accepted.
        val packageNameString: String? = runCatching {
            contentResolver.query(
                this, arrayOf(MediaStore.Files.FileColumns.OWNER_PACKAGE_NAME),
                null, null, null
            )?.use { cursor ->
                if (cursor.moveToFirst())
                    cursor.getString(0)
                else
                    null
            }
        }.getOrNull()

        // keep only when not owned by this app
        return packageNameString != packageName
    }

    /**
     * Called again here because onCreate runs only once per instance, while resumes happen
     * repeatedly.
     */
    override fun onResume() {
        super.onResume()
        hideStatusBar()
    }
}
