/*
 * Collects composable rows in call order, each paired with a key, for a caller to render later.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable
import java.util.ArrayList

class PagedScope {
    data class Row(val key: Any, val content: @Composable () -> Unit)

    val rows = ArrayList<Row>()

    /** Without a key, the row is keyed by its position. */
    fun item(key: Any? = null, content: @Composable () -> Unit) {
        /**
         * Example: an unkeyed row added when two rows already exist gets the key "position:2".
         */
        rows.add(Row(key ?: "position:${rows.size}", content))
    }
}
