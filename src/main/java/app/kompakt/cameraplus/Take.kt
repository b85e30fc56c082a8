/*
 * One recording through Steady: its frames are drawn until done is latched, and stopAt, on the
 * elapsed-realtime clock in nanoseconds, marks when the take ends (null while it runs).
 */
package app.kompakt.cameraplus

class Take {
    var stopAt: Long? = null
    var done = false
}
