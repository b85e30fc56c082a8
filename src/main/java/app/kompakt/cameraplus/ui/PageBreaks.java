/*
 * Wraps one SnapshotStateMap, extra, so Compose snapshots observe its reads and writes.
 */
package app.kompakt.cameraplus.ui;

import androidx.compose.runtime.snapshots.SnapshotStateMap;

public final class PageBreaks {
    public final SnapshotStateMap extra = new SnapshotStateMap();
}
