/*
 * Holds static composable lambdas for the settings, common, doc and parts screens. Each one is a
 * ComposableLambdaImpl wrapping a shared PartsLambda1 instance, and that instance's integer id
 * chooses what content it emits. When Compose calls a lambda with a composer and change flags,
 * invoke dispatches on the id. Ids 0 and 1 emit nothing, ids 2 to 10 emit a doc paragraph, a
 * section title or a label/value row built from string resources, and any other id builds a
 * centred footer column. Every branch skips to its group end when the flags mark the call as
 * unchanged and the composer is skipping.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FillWholeMaxWidth
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.height_3ABfNKs
import androidx.compose.foundation.layout.padding_VpY3zN4
import androidx.compose.material3.LocalTypography
import androidx.compose.material3.Typography
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.set_impl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import app.kompakt.cameraplus.Doc
import app.kompakt.cameraplus.R
import com.mudita.mmd.components.text.TextMMD__4IGK_g

/**
 * Its nine fields map in order to ids 3 through 11. That means lambda_9 gets id 11, which has no
 * case of its own and falls into the footer branch.
 */
object ComposableSingletonsSettingsScreens {
    @JvmField val lambda_1 = ComposableLambdaImpl(-1090954785, PartsLambda1.INSTANCE3, false)
    @JvmField val lambda_2 = ComposableLambdaImpl(836427030, PartsLambda1.INSTANCE4, false)
    @JvmField val lambda_3 = ComposableLambdaImpl(179598861, PartsLambda1.INSTANCE5, false)
    @JvmField val lambda_4 = ComposableLambdaImpl(2106980676, PartsLambda1.INSTANCE6, false)
    @JvmField val lambda_5 = ComposableLambdaImpl(1632954693, PartsLambda1.INSTANCE7, false)
    @JvmField val lambda_6 = ComposableLambdaImpl(1158928710, PartsLambda1.INSTANCE8, false)
    @JvmField val lambda_7 = ComposableLambdaImpl(684902727, PartsLambda1.INSTANCE9, false)
    @JvmField val lambda_8 = ComposableLambdaImpl(210876744, PartsLambda1.INSTANCE10, false)
    @JvmField val lambda_9 = ComposableLambdaImpl(-97339066, PartsLambda1.INSTANCE11, false)
}

/**
 * This field uses id 1, which only performs the skip check and emits no UI.
 */
object ComposableSingletonsCommon {
    @JvmField val lambda_1 = ComposableLambdaImpl(-565988328, PartsLambda1.INSTANCE1, false)
}

/**
 * This field uses id 2, the paragraph built from the about-document string.
 */
object ComposableSingletonsDocScreen {
    @JvmField val lambda_1 = ComposableLambdaImpl(1850594331, PartsLambda1.INSTANCE2, false)
}

/**
 * This field uses id 0, which behaves the same as id 1 and emits nothing.
 */
object ComposableSingletonsParts {
    @JvmField val lambda_1 = ComposableLambdaImpl(923539328, PartsLambda1.INSTANCE, false)
}

/**
 * classId is fixed at construction and selects the branch in invoke. The companion creates exactly
 * one instance for each id from 0 to 11.
 */
class PartsLambda1(private val classId: Int) : Function2<Any?, Any?, Any?> {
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

    /**
     * p1 must be a ComposerImpl and p2 a Number holding change flags, or the casts throw
     * ClassCastException. Every id returns Unit.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as ComposerImpl
        when (classId) {
            // These ids only honour a skip request. With flags 2 while skipping, the group is
            // skipped; otherwise nothing is emitted.
            0, 1 -> if ((p2 as Number).toInt() and 0x3 == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            }

            // Worked example: flags 6 has low bits 2, so a skipping composer leaves the paragraph
            // as it is. Flags 0 has low bits 0, so the paragraph is composed again.
            2 -> if ((p2 as Number).toInt() and 0x3 != 2 || !composer.skipping) {
                DocBlock(Doc.Block.Para(stringResource(R.string.about_document_in_english, composer)), composer, 0)
            } else {
                composer.skipToGroupEnd()
            }

            3 -> if ((p2 as Number).toInt() and 0x3 != 2 || !composer.skipping) {
                SectionTitle(stringResource(R.string.settings_stabilization, composer), composer, 0)
            } else {
                composer.skipToGroupEnd()
            }

            4 -> if ((p2 as Number).toInt() and 0x3 != 2 || !composer.skipping) {
                SectionTitle(stringResource(R.string.settings_focus_exposure, composer), composer, 0)
            } else {
                composer.skipToGroupEnd()
            }

            5 -> if ((p2 as Number).toInt() and 0x3 != 2 || !composer.skipping) {
                // Rows with a literal value pass 0x30 as flags, while rows whose value comes from
                // resources pass 0. The flags go to ValueRow unchanged.
                ValueRow(stringResource(R.string.about_app, composer), "CompactCamera", composer, 0x30)
            } else {
                composer.skipToGroupEnd()
            }

            6 -> if ((p2 as Number).toInt() and 0x3 != 2 || !composer.skipping) {
                // The version text is read from appVersion each time this branch composes.
                ValueRow(stringResource(R.string.about_version, composer), appVersion(composer), composer, 0)
            } else {
                composer.skipToGroupEnd()
            }

            7 -> if ((p2 as Number).toInt() and 0x3 != 2 || !composer.skipping) {
                ValueRow(stringResource(R.string.about_made_by, composer), "Sample Works (Alex Example)", composer, 0x30)
            } else {
                composer.skipToGroupEnd()
            }

            8 -> if ((p2 as Number).toInt() and 0x3 != 2 || !composer.skipping) {
                ValueRow(stringResource(R.string.about_questions, composer), "hello@studio.example", composer, 0x30)
            } else {
                composer.skipToGroupEnd()
            }

            9 -> if ((p2 as Number).toInt() and 0x3 != 2 || !composer.skipping) {
                ValueRow(stringResource(R.string.about_photos, composer), stringResource(R.string.about_photos_value, composer), composer, 0)
            } else {
                composer.skipToGroupEnd()
            }

            10 -> if ((p2 as Number).toInt() and 0x3 != 2 || !composer.skipping) {
                ValueRow(stringResource(R.string.about_privacy, composer), stringResource(R.string.about_privacy_value, composer), composer, 0)
            } else {
                composer.skipToGroupEnd()
            }

            else -> if ((p2 as Number).toInt() and 0x3 != 2 || !composer.skipping) {
                // The column's modifier fills the maximum width and then adds padding from
                // Space.Margin and 28f.
                val modifierPaddingVpY3zN4 = padding_VpY3zN4(FillWholeMaxWidth, Space.Margin, 28f)
                val alignment = Alignment.CenterHorizontally
                val measurePolicy = columnMeasurePolicy(Arrangement.Top, alignment, composer, 48)
                // The key hash and composition locals are read before the node starts, because the
                // setters below apply them to the node.
                val currentCompositeKeyHash = composer.compoundKeyHash
                val currentCompositionLocalMap = composer.currentCompositionLocalScope()
                val modifierMaterialize = materializeModifier(composer, modifierPaddingVpY3zN4)
                val constructor = ComposeUiNode.Companion.Constructor
                // On first composition (inserting), a node is created from the constructor; on
                // later passes, the existing node is reused. All setters must run between
                // startReusableNode and endNode.
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                set_impl(composer, measurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                set_impl(composer, currentCompositionLocalMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                // The key hash is applied only when the node is new or the remembered hash
                // differs. This avoids a redundant apply on every recomposition.
                if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash) {
                    composer.updateRememberedValue(currentCompositeKeyHash)
                    composer.apply(currentCompositeKeyHash, setCompositeKeyHash)
                }
                set_impl(composer, modifierMaterialize, ComposeUiNode.Companion.SetModifier)
                // This group wraps the footer children, and it must be closed by endReplaceGroup
                // after the loop.
                composer.startReplaceGroup(-126679896)
                // Footer lines, centred, each followed by a small gap
                for (line in listOf(
                    stringResource(R.string.about_made_with_love, composer),
                    stringResource(R.string.about_bible_verse, composer),
                    "2026"
                )) {
                    // The typography is consumed again on every iteration. The cast fails if
                    // LocalTypography holds some other type.
                    val bodyMedium = (composer.consume(LocalTypography) as Typography).bodyMedium
                    // In this call, the line text, centre alignment and bodyMedium style are the
                    // arguments that change.
                    TextMMD__4IGK_g(
                        line, null, 0L, 0L, null, null, null, 0L, null, TextAlign.Center, 0L,
                        0, false, 0, 0, null, bodyMedium, composer, 0, 0, 65022
                    )
                    // A 4f spacer follows every line, including the last, so the column ends with
                    // a gap.
                    Spacer(composer, height_3ABfNKs(Modifier.Companion, 4f))
                }
                composer.endReplaceGroup()
                // This closes the node opened by startReusableNode, which keeps the composer's
                // node stack balanced.
                composer.endNode()
            } else {
                composer.skipToGroupEnd()
            }
        }
        // Unit is returned for every id, whether or not anything was emitted.
        return Unit
    }
}
