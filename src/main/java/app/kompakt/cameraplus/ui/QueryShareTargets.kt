package app.kompakt.cameraplus.ui

import android.content.Context
import app.kompakt.cameraplus.Sharing
import app.kompakt.cameraplus.Shot

/** Target discovery, guarded: any failure yields an empty list. */
internal fun queryShareTargets(ctx: Context, photos: List<Shot>): List<Sharing.Target> =
    runCatching { Sharing.targets(ctx, photos) }
        .getOrDefault(emptyList())
