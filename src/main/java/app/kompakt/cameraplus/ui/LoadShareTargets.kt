/*
 * Fills a produceState value with share targets. The query runs once on the IO dispatcher, and
 * later runs keep the list already loaded.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import app.kompakt.cameraplus.Sharing
import app.kompakt.cameraplus.Shot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the share targets off the main thread; only runs while the value is still null.
 */
internal suspend fun ProduceStateScope<List<Sharing.Target>?>.loadShareTargets(
    ctx: Context,
    photos: List<Shot>,
) {
    // A failed query yields an empty list, which is not null, so it is never retried.
    if (value == null) value = withContext(Dispatchers.IO) { queryShareTargets(ctx, photos) }
}
