/*
 * A document of the about page (privacy policy, terms of use, licences): its header, then the
 * blocks of its asset in a paged column, laid out by DocScreenContent.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.kompakt.cameraplus.Doc
import java.util.Locale

@Suppress("UNCHECKED_CAST")
@Composable
fun DocScreen(doc: Document, nav: Nav) {
    val context = LocalContext.current
    val blocks = remember(doc) { Doc.parse(context.assets.open(doc.asset).bufferedReader().use { it.readText() }) }
    // The interpreter card comes first unless the phone's language is English.
    val english = Locale.getDefault().language == "en"
    Column(Modifier.fillMaxSize()) {
        Header(stringResource(doc.header), nav::back) {}
        (DocScreenContent(blocks, english) as @Composable () -> Unit)()
    }
}
