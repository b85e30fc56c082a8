package com.google.mlkit.vision.text

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.util.Log
import android.view.GestureDetector
import android.view.ViewConfiguration

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter
import androidx.camera.view.`PreviewView$$ExternalSyntheticLambda1`
import androidx.camera.view.impl.`ZoomGestureDetector$gestureDetector$1`
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

import com.google.android.gms.common.zzj
import com.google.android.gms.common.zzk
import com.google.android.gms.common.zzm
import com.google.android.gms.internal.mlkit_vision_text_common.zzu
import com.google.android.gms.internal.mlkit_vision_text_common.zzvj
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.ComponentFactory
import com.google.mlkit.common.sdkinternal.ExecutorSelector
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.common.sdkinternal.MlKitThreadPool
import com.google.mlkit.vision.barcode.internal.zzh
import com.google.mlkit.vision.text.internal.zzp

import java.util.ArrayList
import java.util.HashMap

import kotlin.reflect.KClass

open class zzb : MenuPresenter.Callback, ViewModelProvider.Factory, ComponentFactory<Any>, OnFailureListener, zzu {

    // Selects which of the merged implementations this instance represents.
    @JvmField
    val classId: Int

    /**
     * Stores the caller's id unchanged, and this is the only constructor that can yield 15, the
     * one id that create(container) handles specially.
     */
    constructor(i: Int) {
        this.classId = i
    }

    constructor(context: Context, listener: `PreviewView$$ExternalSyntheticLambda1`) {
        this.classId = 6
        ViewConfiguration.get(context).getScaledTouchSlop()
        GestureDetector(context, `ZoomGestureDetector$gestureDetector$1`(this))
    }

    /**
     * The owner and both ints are ignored; with classId 17, create(container) takes its default
     * branch.
     */
    constructor(owner: zzh, first: Int, second: Int) {
        this.classId = 17
    }

    constructor() {
        this.classId = 10
        ArrayList<Any>()
        HashMap<Any, Any>()
    }

    /**
     * Closing a menu needs no action here.
     */
    override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {}

    /**
     * Returning false reports that the submenu was not handled by this callback.
     */
    override fun onOpenSubMenu(subMenu: MenuBuilder): Boolean {
        return false
    }

    /**
     * The failure is only logged, never rethrown, so the caller's task chain continues as though
     * nothing happened.
     */
    override fun onFailure(e: Exception) {
        Log.e("OptionalModuleUtils", "Failed to request modules install request", e)
    }

    /**
     * Builds the ViewModel through its no-argument constructor, found even if non-public, and
     * wraps the three reflective exceptions in a RuntimeException with the same message; an
     * exception thrown inside that constructor is not among these catches and propagates as-is.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        try {
            return modelClass.getDeclaredConstructor().newInstance()
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Cannot create an instance of $modelClass", e)
        } catch (e: InstantiationException) {
            throw RuntimeException("Cannot create an instance of $modelClass", e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException("Cannot create an instance of $modelClass", e)
        }
    }

    /**
     * The extras are discarded, so every creation path ends in the reflective no-argument call
     * above.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return create(modelClass)
    }

    /**
     * Converts the KClass to its Java class and reuses the Class overload.
     */
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        return create(modelClass.java, extras)
    }

    /**
     * Only classId 15 yields an ExecutorSelector, built from a provider of MlKitThreadPool rather
     * than an instance; every other id, including 6, 10 and 17, builds a zzp from the container's
     * MlKitContext.
     */
    override fun create(container: ComponentContainer): Any {
        return when (classId) {
            15 -> ExecutorSelector(container.getProvider(MlKitThreadPool::class.java))
            else -> zzp(container.get(MlKitContext::class.java))
        }
    }

    /**
     * The input must be a zzvj, or the cast throws ClassCastException; its first three fields pass
     * straight through, with an empty string and null filling the last two arguments.
     */
    override fun zza(input: Any?): Any? {
        val symbolData = input as zzvj
        return Text.Symbol(symbolData.zza, symbolData.zzb, symbolData.zzc, "", null)
    }

    companion object {
        @JvmField
        var DEFAULT: zzb? = null

        @JvmField
        var _instance: zzb? = null

        @JvmField
        var zza: zzb? = null

        /**
         * Returns the first certificate equal to the package's sole signature, or null. A
         * signatures array of size 0 or 2 fails the size check and returns null, logging the same
         * "more than one" warning either way.
         */
        @JvmStatic
        fun zza(info: PackageInfo, vararg certificates: zzj): zzj? {
            val signatures: Array<Signature>? = info.signatures
            if (signatures != null) {
                if (signatures.size != 1) {
                    Log.w("GoogleSignatureVerifier", "Package has more than one signature.")
                    return null
                }
                val signature = zzk(signatures[0].toByteArray())
                for (i in certificates.indices) {
                    if (certificates[i] == signature) {
                        return certificates[i]
                    }
                }
            }
            return null
        }

        @JvmStatic
        fun zzb(info: PackageInfo?): Boolean {
            val packageInfo: PackageInfo?
            val matchAnyCertificate: Int
            if (info != null) {
                if ("com.android.vending" == info.packageName || "com.google.android.gms" == info.packageName) {
                    // Play Store and Play services match every known certificate only when installed as system apps
                    val applicationInfo: ApplicationInfo? = info.applicationInfo
                    // The flag test only needs one of the bits in 0x81: flags 0x80 or 0x01 give 1,
                    // while flags 0x0 or a missing applicationInfo give 0.
                    matchAnyCertificate = if (applicationInfo == null || (applicationInfo.flags and 0x81) == 0) 0 else 1
                    packageInfo = info
                } else {
                    packageInfo = info
                    matchAnyCertificate = 1
                }
            } else {
                packageInfo = null
                matchAnyCertificate = 1
            }
            // Fails for null info or null signatures; otherwise matchAnyCertificate 1 searches
            // every entry of zzm.zza, while 0 accepts only its first entry.
            return info != null && packageInfo!!.signatures != null &&
                (if (matchAnyCertificate != 0) zza(packageInfo, *zzm.zza) else zza(packageInfo, zzm.zza[0])) != null
        }
    }
}
