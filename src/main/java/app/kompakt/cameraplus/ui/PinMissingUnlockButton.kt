/*
 * Composable that shows one sheet button to unlock with the phone's own lock, or shows nothing
 * when canAsk is false.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.kompakt.cameraplus.R

/**
 * Offers "unlock with your phone's own lock"; shown only when canAsk holds.
 */
@Composable
fun PinMissingUnlockButton(canAsk: Boolean, context: Context, onOwner: () -> Unit) {
    // An early return emits no layout at all, so there is no empty space when asking isn't
    // possible.
    if (!canAsk) return
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // remember keeps the same click lambda across recompositions and builds a new one only
        // when context or onOwner changes.
        SheetButton(
            stringResource(R.string.gallery_unlock_with_phone_lock),
            false,
            remember(context, onOwner) { { askPhoneLock(context, onOwner) } },
        )
    }
}
