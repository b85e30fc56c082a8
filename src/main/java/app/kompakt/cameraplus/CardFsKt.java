/*
 * Reads unsigned little-endian integers from a byte array at offset i, building each wider value
 * from two narrower halves.
 */
package app.kompakt.cameraplus;

public abstract class CardFsKt {
    public static final int u16(int i, byte[] bytes) {
        // Bytes {0x34, 0x12} at i=0 give 0x1234.
        return ((bytes[i + 1] & 255) << 8) | (bytes[i] & 255);
    }

    public static final long u32(int i, byte[] bytes) {
        return (((long) u16(i + 2, bytes)) << 16) | ((long) u16(i, bytes));
    }

    public static final long u64(int i, byte[] bytes) {
        return (((long) u32(i + 4, bytes)) << 32) | ((long) u32(i, bytes));
    }
}
