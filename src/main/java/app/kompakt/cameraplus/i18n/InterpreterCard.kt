/*
 * The card a document shows first when the phone's language is not English: it says that the
 * document is in English.
 */
package app.kompakt.cameraplus.i18n

import androidx.compose.runtime.Composable
import app.kompakt.cameraplus.ui.ComposableSingletonsDocScreen

@Composable
fun InterpreterCard() = ComposableSingletonsDocScreen.lambda_1()
