/*
 * Runs one of sixteen small actions chosen by classId, casting the two captured values to whatever
 * types that case needs. The cases toggle or set Compose state, call callbacks, launch
 * activity-result launchers, ask for USB permission or crop a zoomed bitmap. If classId does not
 * match the captured values, the cast throws ClassCastException.
 */
package app.kompakt.cameraplus.ui

import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import app.kompakt.cameraplus.Find
import app.kompakt.cameraplus.Import
import app.kompakt.cameraplus.Ptp
import app.kompakt.cameraplus.Shot

class PagingLambda18(private val classId:Int,private val first:Any?,private val second:Any?):Function0<Any?> {
  override fun invoke(): Any? { when(classId) {
  // Runs second only when first returns exactly true; a null or false result skips it.
  0 -> { if ((first as()->Any?)()== true) { (second as()->Any?)() }; return Unit }
  // Acts like a back action: an open flag is closed first, and first runs only when the flag was
  // already false.
  1 -> { val s=second as MutableState<Boolean>; if (s.value) { s.value=false } else { (first as()->Any?)() }; return Unit }
  // Blank text is ignored; otherwise the trimmed text, e.g. " ab " becoming "ab", is passed to the
  // callback.
  2 -> { val st=second as State<String>; if (st.value.isNotBlank()) { val id=st.value.trim(); (first as(String)->Any?)(id) }; return Unit }
  // A row with a null id goes back; otherwise the id is stored before Album opens, so the screen
  // can read it.
  3 -> { val id=(first as Row).id; val nav=second as Nav; if (id==null) nav.back() else { nav.albumState.value=id; nav.open(Screen.Album) }; return Unit }
  4 -> { (first as ManagedActivityResultLauncher<Array<String>,*>).launch(second as Array<String>); return Unit }
  // Gives null when there is no bitmap, when zoom is below 1.3 or when the area has no width;
  // otherwise it passes the bitmap to visiblePart.
  5 -> { val b=(first as MutableState<ImageBitmap?>).value?.asAndroidBitmap()?:return null; val z=second as ZoomState; return b.takeIf { z.scale>=1.3f && z.area.width>0 }?.let{it.visiblePart(z.area,z.scale,z.offset)} }
  6 -> { (first as MutableState<String?>).value=null; var c by second as MutableIntState; c++; return Unit }
  7 -> { (second as MutableState<String>).value=first as String; return Unit }
  8 -> { (second as MutableState<Boolean>).value=(first as Array<(()->Bitmap?)?>)[0]?.invoke()!=null; return Unit }
  // Select-all toggle that compares sizes only: 5 of 5 selected clears the set, and 3 of 5 selects
  // all five uris.
  9 -> { val f=second as MutableState<Set<Uri>>; val shots=first as List<Shot>; f.value=if(f.value.size==shots.size)emptySet() else shots.map{it.uri}.toSet(); return Unit }
  10 -> { (first as(Set<Uri>)->Unit)(second as Set<Uri>); return Unit }
  // Removes the group only when all of it is already selected; otherwise adds it, e.g. {a} plus
  // group {a,b} gives {a,b}.
  11 -> { val e=first as Set<Uri>; val f=second as MutableState<Set<Uri>>; f.value=if(e.isEmpty()||!f.value.containsAll(e))f.value+e else f.value-e; return Unit }
  // The counter only rises when permission is granted.
  12 -> { Ptp.ask(first as UsbDevice) { granted-> if(granted){ val counter=second as MutableIntState; counter.intValue++ } }; return Unit }
  // Starts the picker at the selected card's volume root, or with null when there is no card;
  // runCatching discards any failure.
  13 -> { val launcher=first as ManagedActivityResultLauncher<Uri?,*>; runCatching{ val card=(second as State<Import.Card?>).value; launcher.launch(card?.let{DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",it.id+":")}) } ; return Unit }
  // Null until the viewport is measured, then whether second holds a value.
  14 -> { return if((first as ScrollState).viewportSize>0) (second as State<*>).value!=null else null }
  else -> { (second as MutableState<Find?>).value=first as Find; return Unit }
}}
}
