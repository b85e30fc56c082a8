/*
 * Reads the text in a picture with ML Kit's on-device text recognition, finds in it the phone
 * numbers, addresses, links and e-mail addresses that Finds' rules match, and gives what can be
 * done with each.
 */
package app.kompakt.cameraplus

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

object TextReader {
    /** The text in [bitmap]; throws when it can't be read. */
    suspend fun read(bitmap: Bitmap): String = suspendCancellableCoroutine { done ->
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { done.resume(it.text) }
            .addOnFailureListener { done.resumeWithException(it) }
    }

    /** What [text] holds, in reading order. A piece of text is one find only: e-mail addresses
     *  claim theirs first, then links, phone numbers and addresses. */
    fun finds(text: String): List<Find> {
        val found = mutableListOf<Pair<IntRange, Find>>()
        for ((kind, rule) in listOf(Find.Kind.Email to Finds.email, Find.Kind.Link to Finds.link,
            Find.Kind.Phone to Finds.phone, Find.Kind.Address to Finds.address)) {
            for (match in rule.findAll(text)) {
                if (found.none { (range, _) -> range.first <= match.range.last && match.range.first <= range.last }) {
                    found += match.range to Find(kind, match.value)
                }
            }
        }
        return found.sortedBy { it.first.first }.map { it.second }.distinct()
    }

    /** What can be done with [find], as for a QR code holding it. */
    fun actions(context: Context, find: Find): List<QrAction> = QrActions.of(context, when (find.kind) {
        Find.Kind.Phone -> QrCode.Phone(find.text, find.text)
        Find.Kind.Link -> QrCode.Link(find.text, if ("://" in find.text) find.text else "https://${find.text}")
        Find.Kind.Email -> QrCode.Link(find.text, "mailto:${find.text}")
        Find.Kind.Address -> QrCode.Place(find.text, "geo:0,0?q=${Uri.encode(find.text)}")
    })
}
