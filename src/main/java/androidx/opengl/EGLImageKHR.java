/*
 * Wraps a native EGLImageKHR pointer as an immutable long, so images are compared, hashed and
 * printed by handle value alone.
 */
package androidx.opengl;

/**
 * Wrapper around a native struct EGLImageKHR.
 *
 * @param nativeHandle A pointer to an EGLImageKHR object.
 */
public final class EGLImageKHR {
  public final long nativeHandle;

  public EGLImageKHR(long nativeHandle) {
    this.nativeHandle = nativeHandle;
  }

  /**
   * Two wrappers are equal exactly when their handles match, so separate wrappers of one pointer
   * count as the same image.
   */
  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof EGLImageKHR)) {
      return false;
    }
    long otherHandle = ((EGLImageKHR) other).nativeHandle;
    return this.nativeHandle == otherHandle;
  }

  @Override
  public final int hashCode() {
    return Long.hashCode(this.nativeHandle);
  }

  @Override
  public final String toString() {
    return "EGLImageKHR(nativeHandle=" + this.nativeHandle + ")";
  }
}
