/*
 * An accessibility action that runs [action] and reports it done: kinds 6 and 7 turn a paged
 * column's page forward and back (PagingSemantics #0).
 */
package app.kompakt.cameraplus.ui

class PageTurnAction(private val kind: Int, private val action: () -> Any?) : () -> Boolean {
    override fun invoke(): Boolean {
        action()
        return true
    }
}
