/*
 * Part of the camera stand-in (see StandInCamera.kt): the viewfinder's TextureView. Robolectric
 * has none ("TextureView is not supported"), so PreviewView would never get the surface that CameraX
 * draws the preview into. This one has a SurfaceTexture as soon as it has a listener, and keeps the
 * frames that the stand-in's capture session sends to that texture's Surface; draw() and getBitmap()
 * give them through the view's transform and layer paint.
 */
package app.kompakt.cameraplus.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSurface
import org.robolectric.shadows.ShadowView

@Implements(TextureView::class)
class StandInTextureView : ShadowView() {
    @RealObject lateinit var view: TextureView
    private var texture: SurfaceTexture? = null
    private var listener: TextureView.SurfaceTextureListener? = null
    private var paint: Paint? = null
    @Volatile private var frame: Bitmap? = null

    @Implementation
    fun setSurfaceTextureListener(listener: TextureView.SurfaceTextureListener?) {
        this.listener = listener
        if (listener == null || texture != null) return
        val made = SurfaceTexture(false)
        texture = made
        views[made] = this
        // As the window would: the texture is there once the view is laid out.
        Handler(Looper.getMainLooper()).post { listener.onSurfaceTextureAvailable(made, view.width, view.height) }
    }

    @Implementation fun getSurfaceTexture(): SurfaceTexture? = texture
    @Implementation fun setSurfaceTexture(texture: SurfaceTexture) { this.texture = texture; views[texture] = this }
    @Implementation fun isAvailable(): Boolean = texture != null
    @Implementation fun setLayerPaint(paint: Paint?) { this.paint = paint; view.invalidate() }
    @Implementation fun getBitmap(): Bitmap? = getBitmap(view.width, view.height)

    @Implementation
    fun getBitmap(width: Int, height: Int): Bitmap? {
        if (frame == null || width <= 0 || height <= 0) return null
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { show(Canvas(it), width, height) }
    }

    @Implementation
    override fun draw(canvas: Canvas) = show(canvas, view.width, view.height)

    private fun show(canvas: Canvas, width: Int, height: Int) {
        val shown = frame ?: return
        canvas.scale(width / view.width.coerceAtLeast(1).toFloat(), height / view.height.coerceAtLeast(1).toFloat())
        canvas.concat(view.getTransform(null))
        canvas.drawBitmap(shown, null, Rect(0, 0, view.width, view.height), paint)
    }

    /** A frame reaches the texture: the first one (of each size) is kept for showing; the rest are
     *  the same picture. */
    private fun deliver() {
        val w = view.layoutParams?.width?.takeIf { it > 0 } ?: view.width
        val h = view.layoutParams?.height?.takeIf { it > 0 } ?: view.height
        if (w <= 0 || h <= 0) return
        if (frame?.let { it.width != w || it.height != h } != false) {
            frame = StandInHal.bitmap(w, h)
            Handler(Looper.getMainLooper()).post { view.invalidate() }
        }
    }

    companion object {
        private val views: MutableMap<SurfaceTexture, StandInTextureView> = Collections.synchronizedMap(WeakHashMap())

        /** Sends a frame to the view whose texture [surface] was made from; false when it is none's. */
        fun deliver(surface: Surface): Boolean {
            val texture = (Shadow.extract<Any>(surface) as? ShadowSurface)?.surfaceTexture ?: StandInSurface.textureOf(surface) ?: return false
            val target = views[texture] ?: return false
            target.deliver()
            return true
        }
    }
}
