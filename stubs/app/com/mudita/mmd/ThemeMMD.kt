/*
 * Stand-in for the phone maker's Compose theme (com.mudita.mmd, not served by any registry): a thin
 * wrapper over MaterialTheme that draws black on white, as the e-ink phone does.
 */
package com.mudita.mmd

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Black on white unless [colorScheme] is given; [typography] falls back to MaterialTheme's. */
@Composable
fun ThemeMMD(
    colorScheme: ColorScheme? = null,
    typography: Typography? = null,
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = colorScheme ?: lightColorScheme(
            primary = Color.Black, onPrimary = Color.White,
            secondary = Color.Black, onSecondary = Color.White,
            background = Color.White, onBackground = Color.Black,
            surface = Color.White, onSurface = Color.Black,
            outline = Color.Black,
        ),
        typography = typography ?: Typography(),
        content = content,
    )
}
