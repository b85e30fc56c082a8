/*
 * Draws one tappable row in the share sheet for a single share target. Tapping the row passes the
 * selected photos to Sharing.send and then calls onHide. The target's icon is converted to a
 * bitmap once per target. A fixed 48dp slot holds the icon and the label follows it. A divider is
 * drawn after the row.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import app.kompakt.cameraplus.Sharing
import app.kompakt.cameraplus.Shot
import com.mudita.mmd.components.text.TextMMD

/**
 * One row in the share sheet: the target's icon and label, followed by a divider.
 */
@Composable
internal fun ShareTargetRow(
    ctx: Context,
    target: Sharing.Target,
    scope: PagedScope,
    photos: List<Shot>,
    onHide: () -> Unit,
) {
    // The lambda is rebuilt only when one of these keys changes, so recompositions otherwise reuse
    // the same click handler. onHide runs after Sharing.send, whether or not it started the share.
    val onTap = remember(scope, ctx, photos, target, onHide) { GalleryScreenLambda41(ctx, target, scope, photos, onHide) }
    Row(
        Modifier
            .fillMaxWidth()
            .height(74.dp)
            .tap(target.label, onClick = onTap)
            .semantics(mergeDescendants = true) { contentDescription = target.label },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A failed conversion leaves the icon slot empty.
        val bmp = remember(target) {
            // A target with no icon gives null here, just like a failed conversion does. Keying on
            // target means the conversion is not repeated on every recomposition.
            target.icon?.let { runCatching { it.toBitmap().asImageBitmap() }.getOrNull() }
        }
        // The 48dp box is laid out even when there is no bitmap, so labels line up across rows
        // whether or not each target has an icon.
        Box(Modifier.padding(start = Space.Margin.dp).size(48.dp), contentAlignment = Alignment.Center) {
            if (bmp != null) {
                // The description is null because the row merges its descendants' semantics and
                // already announces the label.
                androidx.compose.foundation.Image(
                    bitmap = bmp, contentDescription = null,
                    modifier = Modifier.size(48.dp),
                )
            }
        }
        // Long labels are cut to a single line with an ellipsis, so they stay within the fixed
        // 74dp row.
        TextMMD(
            target.label, Modifier.padding(start = 16.dp, end = Space.Margin.dp), fontSize = 22.sp,
            overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.titleMedium,
        )
    }
    // The divider comes after the Row rather than inside it, so the caller's layout decides how it
    // is stacked.
    RowDivider(80.dp)
}
