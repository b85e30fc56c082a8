/*
 * Confirms a pending lock. It clears the waiting shots and sets Locked.open to false, then starts
 * lockSelected on KameraPlusApp.scope with the captured selection states and message holders.
 */
package app.kompakt.cameraplus.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.kompakt.cameraplus.KameraPlusApp
import app.kompakt.cameraplus.Locked
import app.kompakt.cameraplus.Shot

import kotlinx.coroutines.launch

internal class LockThemAction(
  private val shots: List<Shot>,
  private val pendingLocksState: MutableState<List<Shot>?>,
  private val lockedText: String,
  private val lockConfirm: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
  private val problem: MutableState<String?>,
  private val selecting: MutableState<Boolean>,
  private val picked: MutableState<Set<Uri>>,
  private val asking: MutableState<Boolean>,
  private val version: MutableIntState,
  private val errorLock: String
) : Function0<Unit> {
  public override fun invoke(): Unit {
    // Both resets happen synchronously, before the coroutine starts, so they take effect even if
    // lockSelected suspends or throws.
    pendingLocksState.value = null
    Locked.open.value = false
    KameraPlusApp.scope.launch {
      lockSelected(
        lockedText,
        shots,
        lockConfirm,
        problem,
        selecting,
        picked,
        asking,
        version,
        errorLock
      )
    }
  }
}
