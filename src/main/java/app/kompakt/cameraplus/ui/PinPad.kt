/*
 * The vault's PIN pad, shown by the gallery in place of the shots: four digits open the locked
 * album, and while a new PIN is chosen it is typed twice. Wrong PINs count in Locked, which holds
 * the pad until its wait is over; a fingerprint opens the vault as well. When the vault holds shots
 * but no PIN is set, PinMissing asks for the phone's own lock first.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.kompakt.cameraplus.Locked
import app.kompakt.cameraplus.R
import com.mudita.mmd.components.text.TextMMD
import kotlinx.coroutines.delay

/** The number of digits of a PIN. */
private const val PinLength = 4

/** Asks for the phone's own lock; [onOwner] runs once the owner has passed it. */
fun askPhoneLock(context: Context, onOwner: () -> Unit) = Locked.askPhone(context) { if (it) onOwner() }

/**
 * The PIN pad while the vault is closed, or while [choosing] a new PIN; [onDone] runs once the
 * PIN is right or a new one is set. [onLeave] closes the PinMissing sheet.
 */
@Composable
fun Vault(
    choosing: MutableState<Boolean>,
    note: MutableState<String?>,
    entered: MutableState<String>,
    first: MutableState<String?>,
    onDone: () -> Unit,
    onLeave: () -> Unit,
    modifier: Modifier,
) {
    Box(modifier.fillMaxWidth()) {
        // The phone's lock lets the owner choose a new PIN afresh.
        if (!choosing.value && Locked.pinMissing()) PinMissing({ PagingSemantics(choosing, note, entered, first, 5)(true) }, onLeave)
        else PinPad(choosing, note, entered, first, onDone)
    }
}

@Composable
private fun PinPad(
    choosing: MutableState<Boolean>,
    note: MutableState<String?>,
    entered: MutableState<String>,
    first: MutableState<String?>,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val new = choosing.value || !Locked.pins.contains("hash")
    // The wait left after wrong PINs, counted down each second while it lasts.
    val left = remember { mutableLongStateOf(Locked.waitMs()) }
    LaunchedEffect(left.longValue > 0) { while (left.longValue > 0) { delay(1000); left.longValue = Locked.waitMs() } }
    val wrong = stringResource(R.string.locked_wrong_pin)
    val differ = stringResource(R.string.locked_pins_differ)
    val press = { digit: Char ->
        if (Locked.waitMs() == 0L) {
            val pin = entered.value + digit
            entered.value = if (pin.length < PinLength) pin else ""
            if (pin.length == PinLength) when {
                !new -> if (Locked.enter(pin)) onDone() else { note.value = wrong; left.longValue = Locked.waitMs() }
                first.value == null -> { first.value = pin; note.value = null }
                first.value == pin -> { Locked.setPin(pin); choosing.value = false; first.value = null; note.value = null; onDone() }
                else -> { first.value = null; note.value = differ }
            }
        }
    }
    val title = when {
        !new -> R.string.locked_type_pin
        first.value == null -> R.string.locked_choose_pin
        else -> R.string.locked_repeat_pin
    }
    val delete = stringResource(R.string.locked_delete)
    val clear = stringResource(R.string.locked_clear)
    val typed = stringResource(R.string.locked_digits, entered.value.length, PinLength)
    Column(
        Modifier.fillMaxWidth().padding(Space.Margin.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TextMMD(stringResource(title), fontSize = 26.sp, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        TextMMD(
            "●".repeat(entered.value.length) + "○".repeat(PinLength - entered.value.length),
            Modifier.semantics {
                contentDescription = typed
                EditTextActions(delete, clear, entered, entered, 1)(this as SemanticsConfiguration)
            },
            fontSize = 32.sp, style = MaterialTheme.typography.titleLarge,
        )
        TextMMD(
            if (left.longValue > 0) stringResource(R.string.locked_wait, (left.longValue + 999) / 1000) else note.value.orEmpty(),
            fontSize = 22.sp, style = MaterialTheme.typography.bodyLarge,
        )
        // The last row holds the fingerprint key, where one can open the vault, then 0 and delete.
        for (keys in listOf("123", "456", "789", "F0<")) Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp)) {
            for (key in keys) Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                when (key) {
                    'F' -> if (!new && Locked.fingerprint(context)) {
                        TopIcon(Glyph.Fingerprint, stringResource(R.string.locked_fingerprint)) {
                            Locked.askFingerprint(context) { if (it) onDone() }
                        }
                    }
                    '<' -> WholeKey(delete) { PinPadLambda6(4, entered)() }
                    else -> WholeKey(key.toString()) { press(key) }
                }
            }
        }
    }
}
