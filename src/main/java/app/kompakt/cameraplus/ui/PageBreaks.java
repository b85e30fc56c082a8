/*
 * Wraps one SnapshotStateMap, extra, so Compose snapshots observe its reads and writes.
 */
package app.kompakt.cameraplus.ui;

import androidx.compose.runtime.snapshots.SnapshotStateMap;
import java.util.List;
import kotlin.Pair;

public final class PageBreaks {
    public final SnapshotStateMap<Object, List<Pair<Integer, Integer>>> extra = new SnapshotStateMap<>();
}
