/*
 * Classifies decoded QR text into a sealed set of payload types, each with a short display label
 * and a kind string resource. parse trims the text, tests scheme prefixes case-insensitively in a
 * fixed order and falls back to Text. WIFI and MECARD bodies go through fields, which splits on
 * unescaped semicolons and hands each entry to flush. Every subtype keeps the trimmed input as
 * raw, whatever its parsed fields hold.
 */
package app.kompakt.cameraplus

import android.net.Uri
import androidx.annotation.StringRes

/**
 * A raw QR payload parsed into a typed shape. Parsing only names what
 * the payload claims to be; acting on it is left to [QrActions].
 */
sealed class QrCode(val raw: String) {
    class Link(raw: String, val url: String) : QrCode(raw)
    class Wifi(
        raw: String,
        val ssid: String,
        val password: String?,
        val security: String?,   // WPA, WEP, SAE, NOPASS
        val hidden: Boolean,
    ) : QrCode(raw)
    class Phone(raw: String, val number: String) : QrCode(raw)
    class Sms(raw: String, val number: String, val body: String?) : QrCode(raw)
    class Contact(
        raw: String,
        val name: String?,
        val phone: String?,
        val email: String?,
    ) : QrCode(raw)
    class Place(raw: String, val geo: String) : QrCode(raw)
    class Text(raw: String) : QrCode(raw)

    /** Short label describing the code. */
    val short: String
        get() = when (this) {
            is Link -> runCatching { Uri.parse(url).host?.removePrefix("www.") }
                .getOrNull() ?: url
            is Wifi -> ssid
            is Phone -> number
            is Sms -> number
            is Contact -> name ?: phone ?: email
                ?: KameraPlusApp.ctx.getString(R.string.qr_contact_unnamed)
            is Place -> geo.removePrefix("geo:").substringBefore('?')
            is Text -> raw.lineSequence().first().take(60)
        }

    @get:StringRes
    val kind: Int
        get() = when (this) {
            is Link -> R.string.qr_kind_website
            is Wifi -> R.string.qr_kind_wifi
            is Phone -> R.string.qr_kind_phone
            is Sms -> R.string.qr_kind_message
            is Contact -> R.string.qr_kind_contact
            is Place -> R.string.qr_kind_place
            is Text -> R.string.qr_kind_text
        }

    companion object {
        /**
         * MECARD / WIFI fields are ';'-separated key:value with
         * backslash escapes; split on unescaped ';' only and unescape
         * each field.
         */
        internal fun fields(text: String): Map<String, String> {
            val out = mutableMapOf<String, String>()
            val current = StringBuilder()
            var escaped = false
            // Example: S:My\;Net;P:pw;; gives S=My;Net and P=pw, because the escaped semicolon
            // stays in the value and flush drops the empty entries.
            text.forEach { ch ->
                when {
                    // The character after a backslash is appended literally, so an escaped
                    // semicolon never splits an entry.
                    escaped -> {
                        current.append(ch)
                        escaped = false
                    }
                    ch == '\\' -> escaped = true
                    ch == ';' -> {
                        flush(current, out)
                    }
                    else -> current.append(ch)
                }
            }
            // Flushes the last entry, which has no closing semicolon; a lone trailing backslash is
            // just dropped.
            flush(current, out)
            return out
        }

        private fun flush(current: StringBuilder, out: MutableMap<String, String>) {
            val entry = current.toString()
            val colon = entry.indexOf(':')
            // colon > 0 skips empty entries and ones with no key, such as :x. Keys are uppercased
            // so s and S match.
            if (colon > 0) {
                val key = entry.substring(0, colon).uppercase()
                val value = entry.substring(colon + 1)
                // first occurrence wins
                out.putIfAbsent(key, value)
            }
            current.setLength(0)
        }

        fun parse(text: String): QrCode {
            // Prefixes are tested on the lowercased copy, but values are cut from data so their
            // case survives.
            val data = text.trim()
            val lower = data.lowercase()
            return when {
                lower.startsWith("http://") || lower.startsWith("https://") ->
                    Link(data, data)
                lower.startsWith("www.") && " " !in data ->
                    Link(data, "https://$data")
                lower.startsWith("wifi:") -> {
                    // Empty P becomes null, T is uppercased so QrActions can compare it, and H is
                    // true only for the word true in any letter case.
                    val f = fields(data.substringAfter(':'))
                    val ssid = f["S"]
                    if (ssid.isNullOrEmpty()) {
                        Text(data)
                    } else Wifi(
                        data, ssid, f["P"]?.takeIf { it.isNotEmpty() },
                        f["T"]?.uppercase(), f["H"]?.equals("true", true) == true)
                }
                lower.startsWith("tel:") ->
                    Phone(data, data.substring(4))
                lower.startsWith("smsto:") || lower.startsWith("sms:") -> {
                    val rest = data.substringAfter(':')
                    // For smsto:123:hi, rest is 123:hi, which gives number 123 and body hi; with
                    // no second colon the body is null.
                    val number = rest.substringBefore(':').substringBefore('?')
                    val body = rest.substringAfter(':', "").ifEmpty { null }
                    Sms(data, number, body)
                }
                lower.startsWith("geo:") ->
                    Place(data, data)
                lower.startsWith("mecard:") -> {
                    val f = fields(data.substringAfter(':'))
                    // MECARD name is "family,given"
                    val name = f["N"]?.split(',')?.reversed()?.joinToString(" ")
                        ?.trim()
                    // N:Doe,John becomes John Doe. Repeated TEL or EMAIL fields keep their first
                    // value, because flush uses putIfAbsent.
                    Contact(data, name, f["TEL"], f["EMAIL"])
                }
                lower.startsWith("begin:vcard") -> {
                    var name: String? = null
                    var phone: String? = null
                    var email: String? = null
                    for (line in data.lineSequence()) {
                        // Parameters are cut off the key, so TEL;TYPE=CELL:+1 555 counts as TEL.
                        // The value is everything after the first colon, trimmed.
                        val key = line.substringBefore(':').substringBefore(';')
                            .uppercase()
                        val value = line.substringAfter(':', "").trim()
                        when {
                            // FN always overwrites, while N fills in only when no name is set, so
                            // FN wins whatever the line order. TEL and EMAIL keep their first
                            // line.
                            key == "FN" && value.isNotEmpty() -> name = value
                            // N:Doe;John;;; drops its blank parts and reverses to John Doe.
                            key == "N" && name == null ->
                                name = value.split(';').filter { it.isNotBlank() }
                                    .reversed().joinToString(" ")
                            key == "TEL" && phone == null -> phone = value
                            key == "EMAIL" && email == null -> email = value
                        }
                    }
                    Contact(data, name, phone, email)
                }
                else -> Text(data)
            }
        }
    }
}
