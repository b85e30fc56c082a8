/*
 * Lists the apps that can take a selection of shots and builds the explicit intent that sends the
 * shots to the one picked. Both targets and intent use ACTION_SEND for exactly one shot and
 * ACTION_SEND_MULTIPLE otherwise, so a listed app receives the same action it was matched on.
 */
package app.kompakt.cameraplus

import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

// Sends a selection of shots out through SEND or SEND_MULTIPLE.
object Sharing {

    // Packages that are never offered as share targets.
    val DROPS_SHARES = setOf("com.mudita.messages")

    /**
     * Holds what a share picker shows and launches for one activity; intent later aims the send at
     * component.
     */
    class Target(
        val label: String,
        val icon: Drawable?,
        val component: ComponentName,
    )

    // Activities that accept every MIME type in the selection, other than this app and DROPS_SHARES,
    // one per component, sorted.
    fun targets(context: Context, shots: List<Shot>): List<Target> = context.packageManager.run {
        val types = shots.map { if (it.video) "video/mp4" else "image/jpeg" }.distinct()
        val method =
            if (shots.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE
        // Makes one query per distinct type, so a mixed selection makes two. With no shots there
        // are no queries, and the result is an empty list.
        val queries = types.map {
            queryIntentActivities(Intent(method).setType(it), PackageManager.MATCH_DEFAULT_ONLY)
        }
        queries.firstOrNull()
            ?.filter { app ->
                app.activityInfo.packageName != context.packageName
                    && app.activityInfo.packageName !in DROPS_SHARES
                    && queries.drop(1).all { activities ->
                        activities.any {
                            // An app is kept only if the same activity, by package and class name,
                            // appears in every other type's results.
                            it.activityInfo.name == app.activityInfo.name
                                && it.activityInfo.packageName == app.activityInfo.packageName
                        }
                    }
            }
            ?.map {
                // If loading the icon fails, the icon is null and the target is still kept.
                Target(
                    label = it.loadLabel(this).toString(),
                    icon = runCatching { it.loadIcon(this) }.getOrNull(),
                    component = ComponentName(it.activityInfo.packageName, it.activityInfo.name),
                )
            }
            ?.distinctBy { it.component }
            ?.sortedBy { it.label }
            ?: emptyList()
    }

    // A send intent for the shots, aimed at component, that grants it read access to their URIs.
    fun intent(shots: List<Shot>, component: ComponentName): Intent {
        val uris = ArrayList(shots.map { it.uri })
        val send = Intent(
            if (shots.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE,
        ).apply {
            type = when {
                shots.isEmpty() -> "video/*"
                shots.all { it.video } -> "video/*"
                shots.any { it.video } -> "*/*"
                else -> "image/*"
            }
            if (uris.size == 1) {
                putExtra(Intent.EXTRA_STREAM, uris[0])
            } else {
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            }
            // Every URI also goes into clipData, so the read grant added next covers each shot.
            if (uris.isNotEmpty()) clipData = ClipData.newRawUri(null, uris[0]).apply {
                uris.drop(1).forEach { addItem(ClipData.Item(it)) }
            }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return send.apply { this.component = component }
    }

    // Sends the shots to the target the user picked.
    fun send(context: Context, target: Target, shots: List<Shot>) = context.startActivity(intent(shots, target.component))
}
