/*
 * Runs TextReader over one text that holds a phone number, an e-mail address, a link and a street
 * address. It checks the finds in order and the single action each one gets. Each action needs an
 * activity that answers it, so one activity per scheme is registered first.
 */
package app.kompakt.cameraplus

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TextReaderTest {
    @Test fun theFindsInATextAndTheirActionsAreTheOnesFindsRulesGive() {
        val app = RuntimeEnvironment.getApplication()
        // An app for each kind of action, so that none is dropped as unanswered.
        for ((action, scheme) in listOf(Intent.ACTION_DIAL to "tel", Intent.ACTION_VIEW to "https", Intent.ACTION_VIEW to "mailto", Intent.ACTION_VIEW to "geo")) {
            // Each scheme gets its own package and component, with a DEFAULT-category filter so
            // that implicit intents resolve to it.
            val component = ComponentName("com.example.$scheme", "com.example.$scheme.Main")
            shadowOf(app.packageManager).addActivityIfNotPresent(component)
            shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
        }
        val text = "Call +1 650 253 0000 or write to info@example.com.\n\n" +
            "See www.example.org or come to 1600 Amphitheatre Parkway, Mountain View, CA 94043"
        // The finds come back in the order they appear in the text.
        val finds = TextReader.finds(text)
        // The e-mail address's domain is not a link of its own.
        assertEquals(listOf(
            Find(Find.Kind.Phone, "+1 650 253 0000"), Find(Find.Kind.Email, "info@example.com"),
            Find(Find.Kind.Link, "www.example.org"), Find(Find.Kind.Address, "1600 Amphitheatre Parkway, Mountain View, CA 94043"),
        ), finds)
        assertEquals(listOf(
            listOf("Call" to "tel:+1 650 253 0000"), listOf("Open" to "mailto:info@example.com"),
            listOf("Open" to "https://www.example.org"), listOf("Show on map" to "geo:0,0?q=1600%20Amphitheatre%20Parkway%2C%20Mountain%20View%2C%20CA%2094043"),
        ), finds.map { find -> TextReader.actions(app, find).map { it.label to it.intent.data.toString() } })
    }
}
