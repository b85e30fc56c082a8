/*
 * Sits between the camera and its preview and video outputs as a CameraX effect. Frames land in an
 * ImageReader, are queued on a reader thread, and become GL images on a dedicated GL thread.
 * Meanwhile gyroscope samples collect in spin. ready() holds frames back for a look-ahead window
 * so SteadyPath can plan their orientation. next() then warps each frame into every output, adds
 * in-between renders to fill frame gaps, and hands the image back once a GPU fence signals. All
 * EGL and GL state belongs to the GL thread; only the volatile fields, inbox and each Input's
 * counters cross threads, and frames are drawn only while a take runs.
 */
package app.kompakt.cameraplus

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.hardware.HardwareBuffer
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.Image
import android.media.ImageReader
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES30
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock

import androidx.camera.core.CameraEffect
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceProcessor
import androidx.camera.core.SurfaceRequest
import androidx.opengl.EGLExt.Companion.eglCreateImageFromHardwareBuffer
import androidx.opengl.EGLExt.Companion.eglDestroyImageKHR
import androidx.opengl.EGLExt.Companion.glEGLImageTargetTexture2DOES
import androidx.opengl.EGLImageKHR

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import kotlin.collections.ArrayDeque
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import app.kompakt.cameraplus.Ptp.Companion.floats
import app.kompakt.cameraplus.Ptp.Companion.toBoot

/**
 * Stabilizes the camera's frames on its own GL thread: each frame is warped by a 17×17 mesh of
 * per-row homographies from [SteadyPath] and drawn into every output surface.
 */
class Steady(context: Context) {

    /**
     * Chosen in setUp and reused for every window surface made in onOutputSurface; null until
     * setUp has run.
     */
    var config: EGLConfig? = null
    @Volatile var connected = false
    @Volatile var gyroToBoot: Long? = null
    /**
     * The reader whose frames are drawn; takeIn lets go of arrivals from any other Input without
     * importing them.
     */
    @Volatile var input: Input? = null
    /**
     * elapsedRealtime in milliseconds of the last picture, used to allow at most one picture per
     * 300 ms.
     */
    var lastPicture = 0L
    /**
     * takeIn sets this to null when picture() throws, so one failure stops all later pictures.
     */
    @Volatile var onPicture: ((Bitmap) -> Unit)? = null
    /**
     * Built in takeIn from lens and the input's size on the first accepted arrival, and cleared
     * when the current input closes, so each input gets its own path.
     */
    var path: SteadyPath? = null
    var pictureCount = 0
    /**
     * Framebuffer for pictures; 0 means it hasn't been made yet, and tearDown sets it back to 0.
     */
    var pictureFrame = 0
    var pictureTexture = 0
    @Volatile var released = false
    /**
     * Mid time of the first frame queued since the last drain; ready() grows its hold window from
     * it, and drain clears it so the next arrival starts a new window.
     */
    var since: Long? = null
    /**
     * Frames are drawn only while this is non-null and not done; stopAt marks when the take ends.
     */
    var take: Take? = null
    /**
     * External OES texture; sample attaches each frame's EGL image to it before drawing.
     */
    var texture = 0
    lateinit var warp: Program

    /**
     * Read only when a path is built, so a change takes effect once path has been cleared.
     */
    @Volatile var lens = SteadyLens()
    @Volatile var onError: (Throwable) -> Unit = {}
    /**
     * Per-frame exposure and skew, looked up by sensor timestamp under synchronized(facts).
     */
    val facts = FrameFacts()

    /**
     * Owns every EGL and GL call; run posts to it, so the CameraX callbacks and the close
     * callbacks all run here.
     */
    val thread = HandlerThread("steady").apply { start() }
    val gl = Handler(thread.looper)
    val run = Executor { gl.post(it) }
    /**
     * ImageReader callbacks and reader closing run here, off the GL thread.
     */
    val arrivals = HandlerThread("steady-in").apply { start() }
    val inbound = Handler(arrivals.looper)

    /**
     * Covers both preview and video; the processor runs on run, so surfaces are created and
     * destroyed only on the GL thread, and errors go to whatever onError holds when they happen.
     */
    val effect = object : CameraEffect(PREVIEW or VIDEO_CAPTURE, run, object : SurfaceProcessor {
        override fun onInputSurface(request: SurfaceRequest) {
            // setUp returns at once after its first success, so either callback may arrive first.
            setUp()
            val size = request.resolution
            // PRIVATE frames with GPU-sampled usage stay hardware buffers that glImage imports
            // without copying; up to 30 may be acquired at once, which collect's limit of 25 stays
            // under.
            val reader = ImageReader.newInstance(size.width, size.height, ImageFormat.PRIVATE, 30,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE)
            val fresh = Input(reader, size.width, size.height)
            // The old input is still current here, so closing it flushes its queued frames, clears
            // path and sets a running take's stopAt if it has none.
            input?.let { closeInput(it) }
            input = fresh
            reader.setOnImageAvailableListener({ collect(fresh) }, inbound)
            // Once the camera is done with the surface, closeInput for this input runs on the GL
            // thread.
            request.provideSurface(reader.surface, run) { closeInput(fresh) }
        }

        override fun onOutputSurface(output: SurfaceOutput) {
            setUp()
            // The close callback destroys this output's EGL surface before closing the output.
            val surface = output.getSurface(run) { closeOutput(output) }
            outputs[output] = EGL14.eglCreateWindowSurface(display, config, surface,
                intArrayOf(EGL14.EGL_NONE), 0)
        }
    }, { onError(it) }) {}

    /**
     * Gyro samples land here from gyroThread; each SteadyPath reads them through spin::at.
     */
    val spin = Spin()
    val sensors: SensorManager? = context.getSystemService(SensorManager::class.java)
    val gyroThread = HandlerThread("steady-gyro").apply { start() }
    val gyro = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Passes the sensor timestamp and the three axis rates as the event reports them.
            spin.add(event.timestamp, event.values[0], event.values[1], event.values[2])
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }
    val writer = Executors.newSingleThreadExecutor()

    init {
        if (sensors != null) {
            val sensor = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
            if (sensor != null) {
                // The sampling period is given in microseconds, so 5,000 asks for 200 samples a
                // second; without a gyroscope, spin receives nothing.
                sensors.registerListener(gyro, sensor, 5_000, Handler(gyroThread.looper))
            }
        }
    }

    // --- gl thread state ---

    var display: EGLDisplay = EGL14.EGL_NO_DISPLAY
    var context: EGLContext = EGL14.EGL_NO_CONTEXT
    var idle: EGLSurface = EGL14.EGL_NO_SURFACE
    /**
     * Insertion order is the order outputs are drawn each frame.
     */
    val outputs = LinkedHashMap<SurfaceOutput, EGLSurface>()
    /**
     * The only queue between threads: collect adds on the arrival thread and takeIn polls on the
     * GL thread.
     */
    val inbox = ConcurrentLinkedQueue<Arrival>()
    /**
     * Frames imported into GL, oldest first, held for the look-ahead in ready().
     */
    val waiting = ArrayDeque<Waiting>()
    /**
     * Drawn frames whose fences haven't been checked yet, oldest first.
     */
    val retiring = ArrayDeque<Retiring>()
    // 17 rows of 3×3 homographies
    val homs = DoubleArray(153)
    /**
     * Row r of a set of homographies starts at index r * 9; ahead holds the following frame's set
     * while in-betweens are rendered.
     */
    val ahead = DoubleArray(153)
    val xy = DoubleArray(2)
    /**
     * Base texture transform from the lens orientation, built in takeIn; draw passes it to
     * updateTransformMatrix, and picture() uses it alone.
     */
    val original = FloatArray(16)
    val texMatrix = FloatArray(16)
    // The 17×17 mesh's vertices in clip space
    val corners = floats(*FloatArray(578) { i ->
        val c = (i / 2) % 17; val r = (i / 2) / 17; if (i % 2 == 0) c * 2f / 16 - 1 else r * 2f / 16 - 1
    })
    /**
     * 289 vertices × 2 texture coordinates, rewritten by mesh before every draw.
     */
    val uvs = floats(*FloatArray(578))
    // The same mesh upside down, since glReadPixels reads rows bottom-up
    val flipped = floats(*FloatArray(578) { i ->
        val c = (i / 2) % 17; val r = (i / 2) / 17
        // Row 0 sits at y = +1 here and at -1 in corners, so vertex 0 lands at (-1, 1).
        if (i % 2 == 0) c * 2f / 16 - 1 else 1 - r * 2f / 16
    })
    /**
     * Identity homographies for the unwarped picture.
     */
    val still = DoubleArray(153)
    /**
     * 360 × 640 RGBA is 921,600 bytes, allocated on the first picture.
     */
    val pixels by lazy { ByteBuffer.allocateDirect(360 * 640 * 4).order(ByteOrder.nativeOrder()) }
    /**
     * Bitmaps are reused in turn, so the one passed to onPicture is overwritten three pictures
     * later.
     */
    val pictures = arrayOfNulls<Bitmap>(3)
    // Two triangles for each of the mesh's 16×16 cells
    val order = ByteBuffer.allocateDirect(16 * 16 * 6 * 2).order(ByteOrder.nativeOrder()).asShortBuffer().apply {
        // Vertex r * 17 + c is the one corners places at column c, row r. Cell (0, 0) gives
        // triangles 0, 1, 17 and 1, 18, 17, and the largest index, 288, fits a short.
        for (r in 0 until 16) for (c in 0 until 16) {
            val i = (r * 17 + c).toShort()
            put(i); put((i + 1).toShort()); put((i + 17).toShort())
            put((i + 1).toShort()); put((i + 18).toShort()); put((i + 17).toShort())
        }
        // Rewound so glDrawElements reads from the first index.
        position(0)
    }
    /**
     * Surface currently made current; EGL_NO_SURFACE after a failed make-current, which drain and
     * takeIn repair by binding idle.
     */
    var bound: EGLSurface = EGL14.EGL_NO_SURFACE
    val takeIn = Runnable { takeIn() }
    /**
     * One shared instance, so removeCallbacks can cancel the pending flush before a new one is
     * posted.
     */
    val flush = Runnable { drain() }

    /**
     * Runs only once; the gyro stops at once, while teardown is posted behind work already queued
     * on the GL thread, and the threads quit after it.
     */
    fun release() {
        if (released) return
        released = true
        sensors?.unregisterListener(gyro)
        gyroThread.quitSafely()
        gl.post {
            tearDown()
            thread.quitSafely()
            arrivals.quitSafely()
        }
    }

    /**
     * The EGL image is destroyed before the Image is closed; if collect stopped at its limit,
     * freeing this image posts it again.
     */
    fun release(input: Input, image: Image, khr: EGLImageKHR) {
        eglDestroyImageKHR(display, khr)
        image.close()
        input.held.decrementAndGet()
        if (input.short) {
            input.short = false
            inbound.post { collect(input) }
        }
    }

    /**
     * Runs on the GL thread; its first success makes the 1×1 pbuffer current and creates the
     * program and the external texture.
     */
    private fun setUp() {
        if (display != EGL14.EGL_NO_DISPLAY) return
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        // eglInitialize writes the major version into version[0] and the minor into version[1].
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw IllegalStateException("eglInitialize failed")
        }
        // RGBA8 with ES 3 for fence syncs; window and pbuffer surfaces; recordable so window
        // surfaces can feed a video encoder.
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT,
            EGLExt.EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] <= 0) {
            throw IllegalStateException("No EGL config")
        }
        val context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE), 0)
        if (context == EGL14.EGL_NO_CONTEXT) {
            throw IllegalStateException("No GL context")
        }
        // The 1×1 pbuffer keeps the context current when no output surface is bound.
        val surface = EGL14.eglCreatePbufferSurface(display, configs[0],
            intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw IllegalStateException("eglMakeCurrent failed")
        }
        bound = surface
        // The fields are set only after every step has succeeded, so after a throw display is
        // still EGL_NO_DISPLAY and the next call starts over.
        this.display = display
        this.context = context
        config = configs[0]
        idle = surface
        // Compiled now that the context is current.
        warp = Program()
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        texture = ids[0]
        // Linear filtering smooths the warp; clamping keeps samples near the edge from wrapping to
        // the far side.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        for ((name, value) in listOf(
            GLES20.GL_TEXTURE_MIN_FILTER to GLES20.GL_LINEAR,
            GLES20.GL_TEXTURE_MAG_FILTER to GLES20.GL_LINEAR,
            GLES20.GL_TEXTURE_WRAP_S to GLES20.GL_CLAMP_TO_EDGE,
            GLES20.GL_TEXTURE_WRAP_T to GLES20.GL_CLAMP_TO_EDGE
        )) {
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, name, value)
        }
    }

    /**
     * Runs on the GL thread. For the current input, remaining frames are drawn out through takeIn
     * and drain before path is cleared. For any other input, only pending fences are waited out.
     */
    fun closeInput(input: Input) {
        input.open = false
        input.reader.setOnImageAvailableListener(null, null)
        if (this.input === input) {
            val take = take
            if (take != null) {
                val now = SystemClock.elapsedRealtimeNanos()
                // An earlier stop time is kept, not replaced.
                if (take.stopAt == null) take.stopAt = now
            }
            // Each step is wrapped so a GL failure still lets the input be closed.
            runCatching { takeIn() }
            runCatching { drain() }
            this.input = null
            path = null
        } else {
            runCatching {
                // retire(true) waits up to 100 ms per fence.
                while (retiring.isNotEmpty()) retire(true)
            }
        }
        // Arrivals still queued from this input are removed, and the reader is closed on the
        // arrival thread, after any callback already queued there.
        inbox.removeIf { it.from === input }
        inbound.post { input.reader.close() }
    }

    fun closeOutput(output: SurfaceOutput) {
        val surface = outputs.remove(output)
        if (surface != null) {
            // The idle pbuffer is bound first, so the context is never left current on a destroyed
            // surface.
            if (surface == bound) current(idle)
            EGL14.eglDestroySurface(display, surface)
        }
        output.close()
    }

    /**
     * Runs on the arrival thread and acquires every image available, up to the limit; held counts
     * images acquired and not yet closed.
     */
    fun collect(input: Input) {
        if (!input.open) return
        var any = false
        while (true) {
            // Leave the reader some images to spare; whoever frees one collects again
            if (input.held.get() >= 25) {
                input.short = true
                break
            }
            val asked = SystemClock.elapsedRealtimeNanos()
            // acquireNextImage throws once too many images are acquired and returns null when none
            // is ready; both end the loop.
            val image = (try {
                input.reader.acquireNextImage()
            } catch (e: IllegalStateException) {
                null
            }) ?: break
            input.held.incrementAndGet()
            val timestamp = image.timestamp
            // A negative find means no facts were recorded for this timestamp, marked as -1.
            val (exposure, skew) = synchronized(facts) {
                val found = facts.find(timestamp)
                if (found < 0) -1L to -1L else facts.exposures[found] to facts.skews[found]
            }
            // Missing exposure falls back to 20 ms, and missing skew to a fixed default.
            val frame = Frame(timestamp, toBoot(timestamp) + timestamp,
                if (exposure <= 0L) 20_000_000L else exposure,
                if (skew <= 0L) 31_824_000L else skew)
            val arrived = SystemClock.elapsedRealtimeNanos()
            // The last field is how long acquiring the image took.
            inbox.add(Arrival(input, frame, image, arrived, arrived - asked))
            any = true
        }
        // One post per batch; takeIn drains the whole inbox.
        if (any) gl.post(takeIn)
    }

    /**
     * Skips eglMakeCurrent when the surface is already bound; after a failure bound is cleared so
     * the next call tries again.
     */
    fun current(surface: EGLSurface): Boolean {
        if (surface == bound) return true
        val made = EGL14.eglMakeCurrent(display, surface, surface, context)
        bound = if (made) surface else EGL14.EGL_NO_SURFACE
        return made
    }

    /**
     * Runs as flush 600 ms after the inbox was last found empty, drawing every held frame and
     * waiting out all fences, then clearing since for a fresh window.
     */
    fun drain() {
        if (display == EGL14.EGL_NO_DISPLAY) return
        if (bound == EGL14.EGL_NO_SURFACE) current(idle)
        while (waiting.isNotEmpty()) next()
        while (retiring.isNotEmpty()) retire(true)
        since = null
    }

    /**
     * Returns false when the surface can't be made current or the swap fails; stamp is the
     * presentation time in nanoseconds.
     */
    fun draw(output: SurfaceOutput, surface: EGLSurface, frame: Waiting, path: SteadyPath,
        stamp: Long): Boolean {
        if (!current(surface)) return false
        val size = output.size
        GLES20.glViewport(0, 0, size.width, size.height)
        // Combines original with this output's own transform into texMatrix.
        output.updateTransformMatrix(texMatrix, original)
        mesh(texMatrix, homs, path, uvs)
        sample(frame, corners, uvs)
        EGLExt.eglPresentationTimeANDROID(display, surface, stamp)
        return EGL14.eglSwapBuffers(display, surface)
    }

    /**
     * Gives up every held frame without drawing it, letting path forget each, then waits out all
     * fences.
     */
    fun dropWaiting() {
        if (display == EGL14.EGL_NO_DISPLAY) return
        if (bound == EGL14.EGL_NO_SURFACE) current(idle)
        while (waiting.isNotEmpty()) {
            val dropped = waiting.removeFirst()
            path?.forget(dropped.frame)
            release(dropped.from, dropped.image, dropped.egl)
        }
        while (retiring.isNotEmpty()) retire(true)
        since = null
    }

    /**
     * The HardwareBuffer object taken from the image is closed whether or not the import works;
     * the Image itself stays open until it is released.
     */
    fun glImage(image: Image): EGLImageKHR {
        val buffer = image.hardwareBuffer ?: throw IllegalStateException("The camera's frame has no buffer")
        try {
            return eglCreateImageFromHardwareBuffer(display, buffer)
                ?: throw IllegalStateException("Couldn't make a GL image of the camera's frame")
        } finally {
            buffer.close()
        }
    }

    /**
     * For arrivals never imported into GL, so there is no EGL image to destroy.
     */
    fun letGo(arrival: Arrival) {
        arrival.image.close()
        arrival.from.held.decrementAndGet()
        if (arrival.from.short) {
            arrival.from.short = false
            inbound.post { collect(arrival.from) }
        }
    }

    /**
     * Each vertex's (u, v) in 0..1 goes through the affine part of the column-major matrix,
     * becomes pixels, is mapped by path with homs and is normalized back. With orientation 0,
     * original gives x = u and y = 1 - v, so row 0, column 8 starts at (0.5w, h).
     */
    fun mesh(matrix: FloatArray, homs: DoubleArray, path: SteadyPath, out: FloatBuffer) {
        val optics = path.optics
        val width = optics.width.toDouble()
        val height = optics.height.toDouble()
        var i = 0
        for (row in 0 until 17) {
            for (col in 0 until 17) {
                val u = col / 16f
                val v = row / 16f
                val x = matrix[0] * u + matrix[4] * v + matrix[12]
                val y = matrix[1] * u + matrix[5] * v + matrix[13]
                path.map(x * width, y * height, homs, xy)
                out.put(i, (xy[0] / width).toFloat())
                out.put(i + 1, (xy[1] / height).toFloat())
                i += 2
            }
        }
    }

    /**
     * Takes the oldest held frame, warps and draws it into every output when a path exists and a
     * take is wanted, fills the gap to the next frame, and lets path forget the frame.
     */
    fun next() {
        val current = waiting.removeFirst()
        val path = path
        val now = SystemClock.elapsedRealtimeNanos()
        var drawn = false
        if (path != null) {
            if (outputs.isNotEmpty() && wanted()) {
                val frame = current.frame
                path.warp(frame, homs)
                for ((output, surface) in outputs) {
                    if (draw(output, surface, current, path, frame.stamp)) drawn = true
                }
                val start = frame.start
                if (drawn) {
                    val take = take
                    if (take != null) {
                        val stopAt = take.stopAt
                        // A take is done once a drawn frame starts at least 2 ms after stopAt.
                        if (stopAt != null && start >= stopAt + 2_000_000L) take.done = true
                    }
                }
                // Fill the gap to the next camera frame with in-between renders at ~30 fps
                val following = waiting.firstOrNull()
                // A frame that arrived more than about 1.07 s ago gets no in-betweens, so a
                // backlog drains faster.
                val late = now - current.arrived > 1_066_666_667L
                if (drawn && following != null && !late) {
                    val later = following.frame
                    val stamp = frame.stamp
                    val gap = later.stamp - stamp
                    // A 100 ms gap rounds to 3 frame times, giving 2 extras at a third and two
                    // thirds of the gap; a 33 ms gap gives 0, and at most 10 are added.
                    val extra = min((gap / 3.3333333E7).roundToInt() - 1, 10)
                    if (extra > 0) path.warp(later, ahead)
                    for (k in 1..extra) {
                        val offset = k * gap / (extra + 1)
                        if (!wanted()) break
                        val t = k.toDouble() / (extra + 1)
                        val from = frame.steadied
                        val to = later.steadied
                        val source: Frame
                        // In-betweens need both frames' orientations and row data; otherwise the
                        // current frame is rendered with path.steady.
                        if (from != null && to != null && path.rows(frame) && path.rows(later)) {
                            val target = Quat.slerp(from, to, t)
                            // near is the frame closer in time: the current one for t up to 0.5.
                            val (near, far) = if (t <= 0.5) frame to later else later to frame
                            // room is used below as the fraction of the way to the target that a
                            // frame's image may turn; 1 or more means it reaches the target.
                            val room = path.room(near.rows!!, near.steadied!!, target, 1.0)
                            // Render from whichever frame misses the target orientation least
                            val (chosen, reach) = if (room >= 1.0) {
                                near to 1.0
                            } else {
                                val farRoom = path.room(far.rows!!, far.steadied!!, target, 1.0)
                                val nearTurn = near.steadied!!
                                // The conjugate inverts the unit quaternion, so this is the angle
                                // from near to target, scaled by the part not reached; 0.02 rad
                                // with room 0.5 misses by 0.01 rad.
                                val nearMiss = Quat(nearTurn.w, -nearTurn.x, -nearTurn.y, -nearTurn.z)
                                    .times(target).angle * (1 - room)
                                val farTurn = far.steadied!!
                                if (Quat(farTurn.w, -farTurn.x, -farTurn.y, -farTurn.z)
                                        .times(target).angle * (1 - farRoom) < nearMiss) {
                                    far to farRoom
                                } else {
                                    near to room
                                }
                            }
                            source = chosen
                            // aim lies reach of the way from the chosen frame's orientation to the
                            // target; each row gets a homography from its own orientation to aim.
                            val aim = Quat.slerp(chosen.steadied!!, target, reach)
                            for (row in 0 until 17) {
                                path.optics.homography(chosen.rows!![row], aim, homs, row * 9)
                            }
                        } else {
                            path.steady(frame, homs)
                            source = frame
                        }
                        // The image drawn must be the one belonging to the chosen frame.
                        val shown = if (source === later) following else current
                        for ((output, surface) in outputs) {
                            // In-betweens are stamped between the two frames, and their draw
                            // results are ignored.
                            draw(output, surface, shown, path, stamp + offset)
                        }
                        val take = take
                        if (take != null) {
                            val stopAt = take.stopAt
                            // The same 2 ms stop rule applies to each in-between's start time.
                            if (stopAt != null && start + offset >= stopAt + 2_000_000L) take.done = true
                        }
                    }
                }
            }
            path.forget(current.frame)
        }
        if (drawn) {
            // The image goes back only once the GPU has finished reading it
            val fence = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0)
            GLES20.glFlush()
            retiring.addLast(Retiring(current.from, current.image, current.egl, fence))
        } else {
            // Nothing read the image, so it goes back at once.
            release(current.from, current.image, current.egl)
        }
    }

    /**
     * At most once per 300 ms, renders the newest held frame unwarped into a 360 × 640 offscreen
     * texture, reads it back and hands it to onPicture.
     */
    fun picture() {
        val onPicture = onPicture ?: return
        val latest = waiting.lastOrNull() ?: return
        val path = path ?: return
        val now = SystemClock.elapsedRealtime()
        if (now - lastPicture < 300L) return
        lastPicture = now
        // The framebuffer and its texture are made once, on the first picture.
        if (pictureFrame == 0) {
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            pictureTexture = ids[0]
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pictureTexture)
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 360, 640, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glGenFramebuffers(1, ids, 0)
            pictureFrame = ids[0]
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, pictureFrame)
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, pictureTexture, 0)
            val complete = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            if (!complete) throw IllegalStateException("No framebuffer for the viewfinder's pictures")
        }
        // The picture is unwarped: every row gets the identity rotation
        for (row in 0 until 17) {
            path.optics.homography(Quat.none, Quat.none, still, row * 9)
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, pictureFrame)
        try {
            GLES20.glViewport(0, 0, 360, 640)
            // Uses original, not an output's transform, so the picture depends only on the lens
            // orientation.
            mesh(original, still, path, uvs)
            sample(latest, flipped, uvs)
            pixels.rewind()
            // Needs the context current on a surface; called from takeIn after bound was repaired.
            GLES20.glReadPixels(0, 0, 360, 640, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
        } finally {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        }
        // pictureCount 0, 1, 2, 3 picks slots 0, 1, 2, 0.
        val slot = pictureCount++ % pictures.size
        val bitmap = pictures[slot]
            ?: Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888).also { pictures[slot] = it }
        pixels.rewind()
        bitmap.copyPixelsFromBuffer(pixels)
        // Runs on the GL thread, which waits for the callback before going on.
        onPicture(bitmap)
    }

    /**
     * Draws the oldest frames only once the queue spans the hold after them, so at least one frame
     * always stays.
     */
    fun ready() {
        val since = since ?: return
        while (waiting.size > 1) {
            val mid = waiting.first().frame.mid
            // The hold grows from zero at the window's start up to about 0.67 s; with since at 0
            // and the oldest mid at 200 ms, it is drawn once the newest mid reaches 400 ms.
            var hold = min(666_666_667L, mid - since)
            val stopAt = take?.stopAt
            if (stopAt != null) {
                // Near a stop, the hold shrinks so frames are drawn by stopAt plus 300 ms; with
                // mid at stopAt plus 350 ms the hold is 0.
                hold = min(hold, max(0L, stopAt + 300_000_000L - mid))
            }
            if (waiting.last().frame.mid - mid < hold) break
            next()
        }
    }

    /**
     * Without wait, every fence that has already signalled is released in order, stopping at the
     * first that hasn't. With wait, the oldest is released after at most 100 ms, signalled or not,
     * and only that one.
     */
    fun retire(wait: Boolean) {
        do {
            if (retiring.isEmpty()) return
            val oldest = retiring.first()
            if (GLES30.glClientWaitSync(oldest.fence, 0, if (wait) 100_000_000L else 0L) ==
                GLES30.GL_TIMEOUT_EXPIRED && !wait) {
                return
            }
            GLES30.glDeleteSync(oldest.fence)
            release(oldest.from, oldest.image, oldest.egl)
            retiring.removeFirst()
        } while (!wait)
    }

    /**
     * Binds the frame's EGL image to the external texture on unit 0, feeds client-side vertex
     * arrays and draws all 1,536 indices; the caller sets the surface or framebuffer and the
     * viewport.
     */
    fun sample(frame: Waiting, positions: FloatBuffer, coords: FloatBuffer) {
        GLES20.glUseProgram(warp.id)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        glEGLImageTargetTexture2DOES(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, frame.egl)
        // The uniform location is looked up once and cached in the program.
        val location = warp.uniforms.getOrPut("uTex") { GLES20.glGetUniformLocation(warp.id, "uTex") }
        GLES20.glUniform1i(location, 0)
        positions.position(0)
        coords.position(0)
        GLES20.glEnableVertexAttribArray(warp.pos)
        GLES20.glVertexAttribPointer(warp.pos, 2, GLES20.GL_FLOAT, false, 0, positions)
        GLES20.glEnableVertexAttribArray(warp.tc)
        GLES20.glVertexAttribPointer(warp.tc, 2, GLES20.GL_FLOAT, false, 0, coords)
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 16 * 16 * 6, GLES20.GL_UNSIGNED_SHORT, order)
    }

    /**
     * Runs on the GL thread and drains the inbox. Arrivals from a stale input, or with no take
     * running, are let go without import; the rest are imported, queued and offered to ready().
     */
    fun takeIn() {
        if (released || display == EGL14.EGL_NO_DISPLAY) return
        if (bound == EGL14.EGL_NO_SURFACE) current(idle)
        while (true) {
            val arrival = inbox.poll()
            if (arrival == null) {
                // Once the inbox is empty, signalled fences are released, a picture is tried and
                // the 600 ms flush is set again.
                retire(false)
                if (runCatching { picture() }.isFailure) onPicture = null
                gl.removeCallbacks(flush)
                gl.postDelayed(flush, 600L)
                return
            }
            val input = input
            val take = take
            if (input == null || arrival.from !== input || take == null || take.done) {
                letGo(arrival)
                continue
            }
            var path = this.path
            if (path == null) {
                val lens = lens
                // Base texture transform that turns the frame by the lens orientation
                val six = when ((lens.orientation % 360 + 360) % 360) {
                    90 -> Six(0f, -1f, 1f, -1f, 0f, 1f)
                    180 -> Six(-1f, 0f, 1f, 0f, 1f, 0f)
                    270 -> Six(0f, 1f, 0f, 1f, 0f, 0f)
                    else -> Six(1f, 0f, 0f, 0f, -1f, 1f)
                }
                original.fill(0f)
                // x' = a·u + b·v + c and y' = d·u + e·v + f; for 90 this gives x' = 1 - v and y' =
                // 1 - u.
                original[0] = six.a
                original[4] = six.b
                original[12] = six.c
                original[1] = six.d
                original[5] = six.e
                original[13] = six.f
                original[10] = 1f
                original[15] = 1f
                // Focal length in pixels of the frame, which covers the active array cropped to its aspect
                val width = input.width.toDouble()
                val height = input.height.toDouble()
                val activeWidth = lens.activeWidth.toDouble()
                val activeHeight = lens.activeHeight.toDouble()
                // The product is scaled by the frame's share of the active array along the side it
                // fills; with a 4000 × 3000 array and a 1920 × 1080 frame, the frame is wider, so
                // the factor is 0.48.
                val focal = lens.focalMm * lens.pixelWidth / lens.sensorWidthMm *
                    (if (width / height >= activeWidth / activeHeight) width / activeWidth else height / activeHeight)
                val optics = Optics(input.width, input.height, focal, lens.orientation)
                // The path samples the gyro through spin::at.
                path = SteadyPath(optics, spin::at)
                this.path = path
            }
            // Fences that have already signalled release their images before another is imported.
            retire(false)
            val khr = try {
                glImage(arrival.image)
            } catch (e: Throwable) {
                // The image is returned before the error leaves takeIn.
                letGo(arrival)
                throw e
            }
            waiting.addLast(Waiting(input, arrival.frame, arrival.image, khr, arrival.arrived, arrival.takeNs))
            // waiting and path.frames grow together, so next's removeFirst and path.forget stay in
            // step.
            path.frames.addLast(arrival.frame)
            if (since == null) since = arrival.frame.mid
            ready()
        }
    }

    /**
     * Closes outputs and the input while GL is still alive, so pending frames are flushed, then
     * deletes the GL objects with idle current, releases the context and resets display so later
     * GL-thread calls do nothing.
     */
    fun tearDown() {
        gl.removeCallbacks(flush)
        for (output in outputs.keys.toList()) closeOutput(output)
        input?.let { closeInput(it) }
        if (display == EGL14.EGL_NO_DISPLAY) return
        current(idle)
        GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
        if (pictureFrame != 0) {
            GLES20.glDeleteFramebuffers(1, intArrayOf(pictureFrame), 0)
            GLES20.glDeleteTextures(1, intArrayOf(pictureTexture), 0)
            pictureFrame = 0
        }
        GLES20.glDeleteProgram(warp.id)
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(display, idle)
        EGL14.eglDestroyContext(display, context)
        EGL14.eglReleaseThread()
        display = EGL14.EGL_NO_DISPLAY
    }

    /**
     * Frames keep being drawn for up to 0.9 s after stopAt, then done is latched; with stopAt at
     * 10 s, a call at 10.95 s ends the take.
     */
    fun wanted(): Boolean {
        val take = take ?: return false
        val now = SystemClock.elapsedRealtimeNanos()
        if (take.done) return false
        val stopAt = take.stopAt ?: return true
        if (now - stopAt > 900_000_000L) take.done = true
        return !take.done
    }

    /**
     * arrived feeds next's lateness check.
     */
    class Arrival(val from: Input, val frame: Frame, val image: Image, val arrived: Long,
        val takeNs: Long)

    /**
     * held is atomic because the arrival thread increments it while the GL thread decrements it;
     * open stops collect, and short asks whoever frees an image to collect again.
     */
    class Input(val reader: ImageReader, val width: Int, val height: Int) {
        val held = AtomicInteger(0)
        @Volatile var open = true
        @Volatile var short = false
    }

    // A frame on the GL thread: its image and the GL image made of it are released together
    class Waiting(val from: Input, val frame: Frame, val image: Image, val egl: EGLImageKHR,
        val arrived: Long, val takeNs: Long)

    // Kept until the fence says the GPU is done reading the image
    class Retiring(val from: Input, val image: Image, val egl: EGLImageKHR, val fence: Long)

    /**
     * Needs a current context; each shader is deleted once attached, and GL frees it with the
     * program.
     */
    class Program {
        val id = GLES20.glCreateProgram()
        val uniforms = HashMap<String, Int>()
        val pos: Int
        val tc: Int

        init {
            for ((type, source) in listOf(GLES20.GL_VERTEX_SHADER to VERTEX, GLES20.GL_FRAGMENT_SHADER to FRAGMENT)) {
                val shader = GLES20.glCreateShader(type)
                GLES20.glShaderSource(shader, source)
                GLES20.glCompileShader(shader)
                GLES20.glAttachShader(id, shader)
                GLES20.glDeleteShader(shader)
            }
            GLES20.glLinkProgram(id)
            pos = GLES20.glGetAttribLocation(id, "aPos")
            tc = GLES20.glGetAttribLocation(id, "aTc")
        }
    }

    companion object {
        /**
         * Positions pass straight through as clip coordinates, and texture coordinates are
         * interpolated per fragment.
         */
        private const val VERTEX = "attribute vec2 aPos;\n" +
            "attribute vec2 aTc;\n" +
            "varying vec2 vTc;\n" +
            "void main() {\n" +
            "  gl_Position = vec4(aPos, 0.0, 1.0);\n" +
            "  vTc = aTc;\n" +
            "}\n"
        /**
         * Samples the external texture, which needs the EGL image extension.
         */
        private const val FRAGMENT = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES uTex;\n" +
            "varying vec2 vTc;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(uTex, vTc);\n" +
            "}\n"

        // The six entries of a 2D affine texture transform
        class Six(val a: Float, val b: Float, val c: Float, val d: Float, val e: Float, val f: Float)
    }
}

/**
 * Ends [steady]'s take at [stopAt] (elapsed-realtime nanoseconds) on its GL thread, keeping an
 * earlier stop; frames after it are no longer drawn. [closing] when the recording closes at once,
 * so the frames still held back are dropped rather than drawn.
 */
class SteadyTask(private val steady: Steady, private val stopAt: Long, private val closing: Boolean) : Runnable {
    override fun run() {
        val take = steady.take ?: return
        if (take.stopAt == null) take.stopAt = stopAt
        if (closing) steady.dropWaiting()
    }
}

/** [steady]'s GL-thread work after a recording; [kind] 2 forgets the finished take. */
class SteadyLambda1(private val steady: Steady, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 2) steady.take = null
    }
}
