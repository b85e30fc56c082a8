/*
 * Passes null to callback each time it is invoked. All three branches make the same call, so
 * classId only tells instances apart and does not change what happens.
 */
package app.kompakt.cameraplus.ui

/** Clears a value by passing null to [callback]; [classId] tells the call sites apart. */
class CameraScreenKtExternalSyntheticLambda2(
    @JvmField val classId: Int,
    @JvmField val callback: Function1<Nothing?, Any?>
) : Function0<Unit> {

    override fun invoke() {
        when (classId) {
            0 -> {
                callback.invoke(null)
            }
            1 -> {
                callback.invoke(null)
            }
            else -> {
                callback.invoke(null)
            }
        }
    }
}
