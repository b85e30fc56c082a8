/*
 * Renders one of two gallery items, chosen by classId: for 0, a one-line bold day header whose
 * font size is picked to fit the available width; otherwise, an album row that opens its album
 * when clicked. The constructor value arg carries the header text in the first case and the Nav in
 * the second, and input must have the matching type or the cast fails.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp

import app.kompakt.cameraplus.R

import com.mudita.mmd.components.text.TextMMD

internal class GalleryScreenWhenHeaderLambda(private val classId: Int, private val arg: Any?) {
    @Composable
    operator fun invoke(input: Any?) {
        when (classId) {
            0 -> {
                val scope = input as BoxWithConstraintsScope
                val day = arg as String
                val textMeasurer = rememberTextMeasurer(8)
                val style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                val maxWidth = scope.constraints.maxWidth
                // Largest candidate size whose unwrapped width fits the available width
                val nextSize = remember(day, maxWidth) {
                    listOf(26, 23, 20).firstOrNull {
                        textMeasurer.measure(day, style.copy(fontSize = it.sp)).size.width <= maxWidth
                    } ?: 20
                }
                TextMMD(
                    day,
                    fontSize = nextSize.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleLarge
                )
            }
            else -> {
                val row = input as Row
                val nav = arg as Nav
                val contentDescription = stringResource(R.string.albums_open, row.name)
                // Remembering the lambda keyed on row and nav gives AlbumRow the same click
                // handler across recompositions.
                val onClick = remember(row, nav) { { nav.openAlbum(row) } }
                AlbumRow(row, contentDescription, onClick)
            }
        }
    }
}
