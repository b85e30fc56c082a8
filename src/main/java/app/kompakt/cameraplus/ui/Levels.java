/*
 * Immutable pair of ints, low and high, with equality and hashing over both fields and a toString
 * that prints the short name Levels.
 */
package app.kompakt.cameraplus.ui;

public final class Levels {
    public final int low;
    public final int high;

    public Levels(int low, int high) {
        this.low = low;
        this.high = high;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Levels)) return false;
        final Levels levels = (Levels) o;
        if (low != levels.low) return false;
        return high == levels.high;
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(low);
        // Integer.hashCode returns the value itself, so low 2 and high 5 give 31 × 2 + 5 = 67.
        result = 31 * result + Integer.hashCode(high);
        return result;
    }

    @Override
    public final String toString() {
        java.lang.StringBuilder sb = new java.lang.StringBuilder();
        sb.append("Levels(low=");
        sb.append(low);
        sb.append(", high=");
        sb.append(high);
        sb.append(")");
        return sb.toString();
    }
}
