/*
 * Turns a parsed QrCode into labelled intents the UI can fire. of picks one intent per subtype,
 * then drops any that no installed activity handles, so an empty list means there is nothing to
 * offer. Wi-Fi codes first pass through wifiSuggestion, which returns null for payloads the
 * suggestion builder would refuse. A bad code therefore yields no join action rather than an
 * exception.
 */
package app.kompakt.cameraplus

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.provider.ContactsContract
import android.provider.Settings

/**
 * Intents that can act on a [QrCode]. Always filtered by
 * resolveActivity. QR content is untrusted, so the Wi-Fi suggestion is
 * checked against the builder's constraints before it is built.
 */
object QrActions {

    fun of(context: Context, code: QrCode): List<QrAction> {
        val actions = when (code) {
            is QrCode.Link -> listOf(
                QrAction(context.getString(R.string.qr_action_open),
                    Intent(Intent.ACTION_VIEW, Uri.parse(code.url))))
            is QrCode.Phone -> listOf(
                // DIAL, not CALL: needs no CALL_PHONE permission, and
                // placing the call stays the user's tap.
                QrAction(context.getString(R.string.qr_action_call),
                    Intent(Intent.ACTION_DIAL, Uri.parse("tel:${code.number}"))))
            is QrCode.Sms -> listOf(
                QrAction(context.getString(R.string.qr_action_message),
                    Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${code.number}")).apply {
                        // The body extra is added only when the code carried one, so a bare number
                        // opens an empty message.
                        code.body?.let { putExtra("sms_body", it) }
                    }))
            is QrCode.Place -> listOf(
                QrAction(context.getString(R.string.qr_action_map),
                    Intent(Intent.ACTION_VIEW, Uri.parse(code.geo))))
            is QrCode.Contact -> listOf(
                QrAction(context.getString(R.string.qr_action_add_contact),
                    Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI).apply {
                        // Only the fields the code has are put, so the insert form is prefilled
                        // with whatever subset is present.
                        code.name?.let { putExtra(ContactsContract.Intents.Insert.NAME, it) }
                        code.phone?.let { putExtra(ContactsContract.Intents.Insert.PHONE, it) }
                        code.email?.let { putExtra(ContactsContract.Intents.Insert.EMAIL, it) }
                    }))
            is QrCode.Wifi -> listOfNotNull(
                wifiSuggestion(code)?.let {
                    QrAction(context.getString(R.string.qr_action_join),
                        Intent(Settings.ACTION_WIFI_ADD_NETWORKS).apply {
                            putParcelableArrayListExtra(
                                Settings.EXTRA_WIFI_NETWORK_LIST, arrayListOf(it))
                        })
                })
            is QrCode.Text -> emptyList()
        }
        // resolveActivity returns null when no activity matches, so an action with no handler on
        // this device is filtered out here.
        return actions.filter {
            context.packageManager.resolveActivity(it.intent, 0) != null
        }
    }

    private fun wifiSuggestion(wifi: QrCode.Wifi): WifiNetworkSuggestion? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val ssid = wifi.ssid
        // The limit counts UTF-8 bytes, not chars: eleven three-byte characters make 33 bytes and
        // are rejected.
        if (ssid.isEmpty() || ssid.toByteArray(Charsets.UTF_8).size > 32) return null
        val security = wifi.security
        if (security == "WEP") return null // not supported by the API
        val password = wifi.password
        if (password != null && security != "NOPASS") {
            // The API only takes passphrases 8-63 printable-ASCII
            // chars, or a 64-char PSK as hex. Anything else throws.
            val printable = password.all { it.code in 0x20..0x7e } &&
                password.length in 8..63
            // A 64-char hex string is taken as a raw PSK, while a 7-char passphrase fails both
            // tests and returns null.
            val psk = password.length == 64 && password.all {
                it.isDigit() || it.lowercaseChar() in 'a'..'f'
            }
            if (!printable && !psk) return null
        }
        return try {
            val builder = WifiNetworkSuggestion.Builder()
                .setSsid(ssid)
                .setIsHiddenSsid(wifi.hidden)
            // A null password or NOPASS sets no passphrase, which gives an open network; a null
            // security type falls to WPA2.
            if (password != null && security != "NOPASS") {
                // WPA3/SAE networks take the WPA3 passphrase,
                // everything else the WPA2 one.
                if (security == "SAE") builder.setWpa3Passphrase(password)
                else builder.setWpa2Passphrase(password)
            }
            builder.build()
        } catch (e: Throwable) {
            // Any throw from the builder ends as null, which only hides the join action.
            null
        }
    }
}
