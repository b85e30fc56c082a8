/*
 * Immutable value of two floats, start and span, and two flags, canBack and more, with equals,
 * hashCode and toString over all four fields, so equal placements act alike as map keys or as
 * compared state.
 */
package app.kompakt.cameraplus.ui;

public final class BarPlace {
    public final float start;
    public final float span;
    public final boolean canBack;
    public final boolean more;

    public BarPlace(float start, float span, boolean canBack, boolean more) {
        this.start = start;
        this.span = span;
        this.canBack = canBack;
        this.more = more;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BarPlace)) return false;
        final BarPlace place = (BarPlace) o;
        // Float.compare instead of == makes NaN equal to itself and tells 0.0f from -0.0f, which
        // keeps equals in step with the float hashes.
        if (Float.compare(start, place.start) != 0) return false;
        if (Float.compare(span, place.span) != 0) return false;
        if (canBack != place.canBack) return false;
        return more == place.more;
    }

    @Override
    public final int hashCode() {
        // Starts from start's hash times 31, adds span's hash and canBack's, each followed by a
        // times 31, then adds more's hash.
        int result = Float.hashCode(start) * 31;
        int mixed = ((result + Float.hashCode(span)) * 31 + Boolean.hashCode(canBack)) * 31;
        return Boolean.hashCode(more) + mixed;
    }

    @Override
    public final String toString() {
        return "BarPlace(start=" + start + ", span=" + span + ", canBack=" + canBack + ", more=" + more + ")";
    }
}
