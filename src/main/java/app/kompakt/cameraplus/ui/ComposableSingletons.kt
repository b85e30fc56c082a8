/*
 * Holds static composable lambdas for the settings, common, doc and parts screens. Each one calls
 * a shared PartsLambda1 instance, and that instance's integer id chooses what content it emits.
 * Ids 0 and 1 emit nothing, ids 2 to 10 emit a doc paragraph, a section title or a label/value row
 * built from string resources, and any other id builds a centred footer column.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.kompakt.cameraplus.Doc
import app.kompakt.cameraplus.R
import com.mudita.mmd.components.text.TextMMD

/**
 * Its nine fields map in order to ids 3 through 11. That means lambda_9 gets id 11, which has no
 * case of its own and falls into the footer branch.
 */
object ComposableSingletonsSettingsScreens {
    @JvmField val lambda_1: @Composable () -> Unit = { PartsLambda1.INSTANCE3() }
    @JvmField val lambda_2: @Composable () -> Unit = { PartsLambda1.INSTANCE4() }
    @JvmField val lambda_3: @Composable () -> Unit = { PartsLambda1.INSTANCE5() }
    @JvmField val lambda_4: @Composable () -> Unit = { PartsLambda1.INSTANCE6() }
    @JvmField val lambda_5: @Composable () -> Unit = { PartsLambda1.INSTANCE7() }
    @JvmField val lambda_6: @Composable () -> Unit = { PartsLambda1.INSTANCE8() }
    @JvmField val lambda_7: @Composable () -> Unit = { PartsLambda1.INSTANCE9() }
    @JvmField val lambda_8: @Composable () -> Unit = { PartsLambda1.INSTANCE10() }
    @JvmField val lambda_9: @Composable () -> Unit = { PartsLambda1.INSTANCE11() }
}

/**
 * This field uses id 1, which emits no UI.
 */
object ComposableSingletonsCommon {
    @JvmField val lambda_1: @Composable () -> Unit = { PartsLambda1.INSTANCE1() }
}

/**
 * This field uses id 2, the paragraph built from the about-document string.
 */
object ComposableSingletonsDocScreen {
    @JvmField val lambda_1: @Composable () -> Unit = { PartsLambda1.INSTANCE2() }
}

/**
 * This field uses id 0, which behaves the same as id 1 and emits nothing.
 */
object ComposableSingletonsParts {
    @JvmField val lambda_1: @Composable () -> Unit = { PartsLambda1.INSTANCE() }
}

/**
 * classId is fixed at construction and selects the branch in invoke. The companion creates exactly
 * one instance for each id from 0 to 11.
 */
class PartsLambda1(private val classId: Int) {
    companion object {
        @JvmField val INSTANCE = PartsLambda1(0)
        @JvmField val INSTANCE1 = PartsLambda1(1)
        @JvmField val INSTANCE2 = PartsLambda1(2)
        @JvmField val INSTANCE3 = PartsLambda1(3)
        @JvmField val INSTANCE4 = PartsLambda1(4)
        @JvmField val INSTANCE5 = PartsLambda1(5)
        @JvmField val INSTANCE6 = PartsLambda1(6)
        @JvmField val INSTANCE7 = PartsLambda1(7)
        @JvmField val INSTANCE8 = PartsLambda1(8)
        @JvmField val INSTANCE9 = PartsLambda1(9)
        @JvmField val INSTANCE10 = PartsLambda1(10)
        @JvmField val INSTANCE11 = PartsLambda1(11)
    }

    @Composable
    operator fun invoke() {
        when (classId) {
            // These ids emit nothing.
            0, 1 -> {}

            2 -> DocBlock(Doc.Block.Para(stringResource(R.string.about_document_in_english)))

            3 -> SectionTitle(stringResource(R.string.settings_stabilization))

            4 -> SectionTitle(stringResource(R.string.settings_focus_exposure))

            5 -> ValueRow(stringResource(R.string.about_app), "CompactCamera")

            // The version text is read from appVersion each time this branch composes.
            6 -> ValueRow(stringResource(R.string.about_version), appVersion())

            7 -> ValueRow(stringResource(R.string.about_made_by), "Sample Works (Alex Example)")

            8 -> ValueRow(stringResource(R.string.about_questions), "hello@studio.example")

            9 -> ValueRow(stringResource(R.string.about_photos), stringResource(R.string.about_photos_value))

            10 -> ValueRow(stringResource(R.string.about_privacy), stringResource(R.string.about_privacy_value))

            // The column fills the maximum width, with Space.Margin and 28 dp of padding.
            else -> Column(
                Modifier.fillMaxWidth().padding(Space.Margin.dp, 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Footer lines, centred, each followed by a small gap
                for (line in listOf(
                    stringResource(R.string.about_made_with_love),
                    stringResource(R.string.about_bible_verse),
                    "2026"
                )) {
                    TextMMD(line, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                    // A 4 dp spacer follows every line, including the last, so the column ends
                    // with a gap.
                    Spacer(Modifier.height(4.dp))
                }
            }
        }
    }
}
