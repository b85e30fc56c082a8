package app.kompakt.cameraplus

import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertTrue
import org.junit.Test

/** The steady path, fed by the gyroscope through Spin, on a hand that shakes while it pans. */
class SteadyPathTest {
    @Test fun aShakyTurnComesOutSmootherAndTheFrameStaysCovered() {
        val spin = Spin()
        // 200 samples a second for 3 s: a slow pan about the lens axis with an 8 Hz shake on top.
        for (i in 0..600) {
            val t = i * 5_000_000L
            val seconds = i / 200.0
            spin.add(t, (0.02 * sin(2 * PI * 6 * seconds)).toFloat(), 0f, (0.05 + 0.5 * sin(2 * PI * 8 * seconds)).toFloat())
        }
        val optics = Optics(1920, 1080, 1500.0, 90)
        val path = SteadyPath(optics, spin::at)
        // 30 frames a second, each exposed for 10 ms and read out over 20 ms.
        val frames = (0 until 80).map { Frame(0L, 200_000_000L + it * 33_333_333L, 10_000_000L, 20_000_000L) }
        path.frames.addAll(frames)
        val homs = DoubleArray(17 * 9)
        val point = DoubleArray(2)
        val steadied = mutableListOf<Quat>()
        for (frame in frames.subList(20, 60)) {
            steadied += path.steady(frame, homs)!!.first
            // Corners and edge middles of the picture come from inside the frame: no edge shows.
            for ((x, y) in listOf(0.0 to 0.0, 1920.0 to 0.0, 0.0 to 1080.0, 1920.0 to 1080.0, 960.0 to 0.0, 0.0 to 540.0)) {
                path.map(x, y, homs, point)
                assertTrue("($x, $y) -> (${point[0]}, ${point[1]})", point[0] in -0.5..1920.5 && point[1] in -0.5..1080.5)
            }
        }
        // How far each orientation strays from halfway between its neighbours: nothing for an even turn.
        fun shake(turns: List<Quat>) = turns.windowed(3).sumOf { (a, b, c) ->
            val half = Quat.slerp(a, c, 0.5)
            Quat(half.w, -half.x, -half.y, -half.z).times(b).angle
        }
        val raw = shake(frames.subList(20, 60).map { it.middle!! })
        assertTrue("raw $raw, steadied ${shake(steadied)}", shake(steadied) < raw / 3)
    }
}
