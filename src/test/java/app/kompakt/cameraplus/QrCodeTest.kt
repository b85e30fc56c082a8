/*
 * Parses QR payloads with QrCode.parse and turns them into labelled intents with QrActions.of,
 * checking both the parsed fields and each action's label and data. Actions appear only for
 * intents that some installed activity can take. The tests therefore first register one handler
 * activity in Robolectric's package manager; without it the action list is empty.
 */
package app.kompakt.cameraplus

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrCodeTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /** Lets one activity answer every action QrActions fires, as phone, browser, maps and so on would. */
    private fun installHandlers() {
        val pm = shadowOf(ctx.packageManager)
        val handler = ComponentName("other.app", "other.app.Handler")
        pm.addActivityIfNotPresent(handler)
        // Adds one intent filter per action and scheme, all on the same component. The
        // network-adding settings action has no scheme, so its filter takes intents without data.
        for ((action, scheme) in listOf(Intent.ACTION_VIEW to "https", Intent.ACTION_VIEW to "geo",
            Intent.ACTION_DIAL to "tel", Intent.ACTION_SENDTO to "smsto", Intent.ACTION_INSERT to "content",
            Settings.ACTION_WIFI_ADD_NETWORKS to null)) {
            pm.addIntentFilterForActivity(handler, IntentFilter(action).apply {
                // An activity must declare CATEGORY_DEFAULT to match an implicit intent.
                addCategory(Intent.CATEGORY_DEFAULT); scheme?.let { addDataScheme(it) } })
        }
    }

    private fun actions(text: String) = QrActions.of(ctx, QrCode.parse(text)).map { it.label to it.intent }

    @Test
    fun eachKindParsesAndGetsItsAction() {
        installHandlers()
        val link = actions(" www.example.org ").single()
        assertEquals("Open" to "https://www.example.org", link.first to link.second.dataString)
        assertEquals("Call" to "tel:+123", actions("TEL:+123").single().let { it.first to it.second.dataString })
        val sms = actions("SMSTO:555:hi there").single()
        assertEquals(listOf("Send message", "smsto:555", "hi there"), listOf(sms.first, sms.second.dataString, sms.second.getStringExtra("sms_body")))
        assertEquals("Show on map", actions("geo:1.5,2.5").single().first)
        // The MECARD name "Doe,John" comes out as first name then last name; of the two TEL
        // entries only the first is kept.
        val contact = actions("MECARD:N:Doe,John;TEL:123;TEL:456;EMAIL:j@d.org;;").single().second
        assertEquals(listOf("John Doe", "123", "j@d.org"), listOf("name", "phone", "email").map { contact.getStringExtra(it) })
        // The `\\;` is an escaped semicolon inside the network name, not the end of a field.
        assertEquals("Join network", actions("WIFI:S:My\\;Net;T:WPA;P:password1;;").single().first)
        assertEquals(emptyList<Any>(), actions("just words"))

        // Lower-case field keys are accepted and the security type is upper-cased; an empty P
        // gives a null password, and H:TRUE marks the network hidden.
        val wifi = QrCode.parse("WIFI:s:My\\;Net;t:wpa;P:;H:TRUE;;") as QrCode.Wifi
        assertEquals(listOf("My;Net", null, "WPA", true), listOf(wifi.ssid, wifi.password, wifi.security, wifi.hidden))
        // The vCard's FN wins over N, the TYPE parameter on TEL is ignored, and a card without
        // EMAIL gives null.
        val card = QrCode.parse("BEGIN:VCARD\nN:Doe;Jane;;;\nFN:Jane Q Doe\nTEL;TYPE=CELL:+1 555\nEND:VCARD") as QrCode.Contact
        assertEquals(listOf("Jane Q Doe", "+1 555", null), listOf(card.name, card.phone, card.email))
        assertEquals(listOf("example.org", "Website"), QrCode.parse("https://www.example.org/x").let { listOf(it.short, ctx.getString(it.kind)) })
        // A WIFI payload without an S field is parsed as plain text, not as a network.
        assertTrue(QrCode.parse("WIFI:P:x;;") is QrCode.Text)
        assertEquals("Unnamed contact", QrCode.parse("MECARD:;").short)
    }

    @Test
    fun actionsNeedAHandlerAndAValidNetwork() {
        // No handlers are installed yet, so even a valid link yields no action.
        assertEquals(emptyList<Any>(), actions("https://example.org"))
        installHandlers()
        // A passphrase under 8 characters, WEP and an SSID over 32 bytes can't be suggested.
        for (code in listOf("WIFI:S:n;T:WPA;P:short;;", "WIFI:S:n;T:WEP;P:password1;;", "WIFI:S:${"é".repeat(17)};;")) {
            assertEquals(code, emptyList<Any>(), actions(code))
        }
        // Open networks and 64-digit hex keys can.
        assertEquals(1, actions("WIFI:S:n;T:nopass;;").size)
        // 32 repeats of "ab" make a 64-character hex key.
        assertEquals(1, actions("WIFI:S:n;T:WPA;P:${"ab".repeat(32)};;").size)
        assertNull(QrCode.parse("sms:7?body=x").let { (it as QrCode.Sms).body })
    }
}
