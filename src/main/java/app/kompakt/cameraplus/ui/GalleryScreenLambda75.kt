/*
 * Moves setVar to the next index unless index is already the last position in list. With 5 shots,
 * index 3 becomes 4 and index 4 does nothing; an empty list never calls setVar.
 */
package app.kompakt.cameraplus.ui

import app.kompakt.cameraplus.Shot

class GalleryScreenLambda75(
    val index: Int,
    val list: List<Shot>,
    val setVar: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (this.index < this.list.size - 1) {
            this.setVar.invoke(this.index + 1)
        }
    }
}
