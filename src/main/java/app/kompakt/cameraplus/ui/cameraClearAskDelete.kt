package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableState

/** Dismiss the delete confirmation. */
internal fun cameraClearAskDelete(askDelete: MutableState<Boolean>) { askDelete.value = false }
