/*
 * Prefs accepts only timer values listed in TIMERS. Any other stored value falls back to 0.
 */
package app.kompakt.cameraplus;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class KameraPlusAppKt {
    public static final List TIMERS = CollectionsKt.listOf(new Integer[]{0, 3, 10});
}
