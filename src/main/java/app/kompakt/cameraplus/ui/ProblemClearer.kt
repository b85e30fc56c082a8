package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableState

/** Hides a shown problem message again after two seconds. */
internal suspend fun problemClearer(problem: MutableState<String?>) {
    // Does nothing when no message is set, so it never waits for nothing.
    if (problem.value != null) {
        kotlinx.coroutines.delay(2000)
        problem.value = null
    }
}
