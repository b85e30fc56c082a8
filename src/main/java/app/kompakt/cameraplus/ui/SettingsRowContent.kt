/*
 * Renders one settings element chosen by an integer id. Id 0 draws a top-bar sliders icon, and
 * every other id draws a SettingsLink row whose click calls the matching Nav method. Nav may be
 * null, so the link clicks go through safe calls.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import app.kompakt.cameraplus.R

/** Top-bar icon or settings link, picked by [classId]. */
internal class SettingsRowContent(
    private val nav: Nav?,
    private val classId: Int
) {

    /**
     * The operator invoke lets an instance be called like a composable, so SettingsRowContent(nav,
     * 3)() draws the licences row.
     */
    @Composable
    operator fun invoke() {

        // Any id outside 0..5, negatives included, falls to the About row, which shows
        // appVersion() as its detail.
        when (classId) {

            // With a null nav, id 0 emits nothing at all, while the link rows still render and
            // their clicks do nothing.
            0 -> { if (nav != null) {
                TopIcon(
                    Glyph.Sliders, stringResource(R.string.camera_settings),
                    Color.Transparent, onClick = { nav.openCameraSettings() }
                )
            } }

            1 -> { SettingsLink(
                label = stringResource(R.string.about_privacy_policy),
                detail = null, onClick = { nav?.openPrivacyPolicy() }
            ) }

            2 -> { SettingsLink(
                label = stringResource(R.string.about_terms),
                detail = null, onClick = { nav?.openTerms() }
            ) }

            3 -> { SettingsLink(
                label = stringResource(R.string.about_licences),
                detail = null, onClick = { nav?.openLicences() }
            ) }

            // Ids 4 and 5 share the same label and target, and only 5 adds a detail line.
            4 -> { SettingsLink(
                label = stringResource(R.string.settings_coffee),
                detail = null, onClick = { nav?.openCoffee() }
            ) }

            5 -> { SettingsLink(
                label = stringResource(R.string.settings_coffee),
                detail = stringResource(R.string.settings_coffee_detail),
                onClick = { nav?.openCoffee() }
            ) }

            else -> { SettingsLink(
                label = stringResource(R.string.settings_about),
                detail = appVersion(),
                onClick = { nav?.openAbout() }
            ) }
        }
    }
}
