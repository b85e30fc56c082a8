/*
 * One choice of a video setting, as a radio row on the video settings page: kind 3 a video size,
 * 4 a steadiness, 5 a focus mode. It shows as selected while [state] holds [value], and a tap
 * stores [value] through PagingAction (kinds 4, 5 and 6), which the state follows.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.kompakt.cameraplus.Steadiness
import app.kompakt.cameraplus.VideoFocus
import app.kompakt.cameraplus.VideoSize
import com.mudita.mmd.components.text.TextMMD

class VideoChoiceRow(private val kind: Int, private val value: Any, private val state: MutableState<Any?>) {
    @Composable
    operator fun invoke() {
        val label = stringResource(
            when (kind) {
                3 -> (value as VideoSize).label
                4 -> (value as Steadiness).label
                else -> (value as VideoFocus).label
            },
        )
        val selected = state.value == value
        Row(
            Modifier.fillMaxWidth().heightIn(min = Space.Row.dp)
                .selectable(selected, role = Role.RadioButton, onClick = { PagingAction(kind + 1, value)() })
                .padding(horizontal = Space.Margin.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextMMD(label, Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            RadioCircle(selected, Modifier.padding(start = 12.dp))
        }
        RowDivider()
    }
}
