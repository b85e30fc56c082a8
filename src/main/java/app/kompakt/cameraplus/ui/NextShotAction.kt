/*
 * Moves onIndex to the next index unless index is already the last position in shots. With 5
 * shots, index 3 becomes 4 and index 4 does nothing; an empty list never calls onIndex.
 */
package app.kompakt.cameraplus.ui

import app.kompakt.cameraplus.Shot

class NextShotAction(
    val index: Int,
    val shots: List<Shot>,
    val onIndex: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (this.index < this.shots.size - 1) {
            this.onIndex.invoke(this.index + 1)
        }
    }
}
