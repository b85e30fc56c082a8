/*
 * Runs one of four single-argument actions chosen by classId: drawing a triangle marker, setting
 * semantics, filling a paged list, or handling the location switch. flag changes each case. For
 * the switch, turning it off, or on while flag is true, writes the preference, and turning it on
 * otherwise asks for the location permissions.
 */
package app.kompakt.cameraplus.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.contentDescription
import app.kompakt.cameraplus.Doc.Block
import app.kompakt.cameraplus.KameraPlusApp
import app.kompakt.cameraplus.Prefs

class PagingLambda19(private val classId:Int,private val target:Any?,private val flag:Boolean):Function1<Any?,Any?> {
  /**
   * Always selects case 0, the drawing case.
   */
  constructor(can:Function0<Any?>,flag:Boolean):this(0,can,flag)
  override fun invoke(input: Any?): Any? { when(classId) {
  // Nothing is drawn when target returns null; when flag is true the triangle points up from the
  // top centre, and when false it points down to the bottom centre.
  0 -> { val d=input as DrawScope; ((target as Function0<Any?>).invoke() as Boolean?)?.let{available->
    val mask=Path().apply { if(flag){moveTo(d.size.width/2,0f);lineTo(d.size.width,d.size.height);lineTo(0f,d.size.height)}else{moveTo(0f,0f);lineTo(d.size.width,0f);lineTo(d.size.width/2,d.size.height)};close() }
    // With no page that way the triangle is filled with vertical lines at 45% black; with one it
    // is filled solid black.
    if(!available)d.clipPath(mask) {
      var x=0f
      // Lines are 2.5 px apart, so a width of 10 gives lines at x = 0, 2.5, 5 and 7.5.
      while(x<size.width){ drawLine(Color.Black.copy(alpha=0.45f),Offset(x,0f),Offset(x,size.height),strokeWidth=1f); x+=2.5f}
    } else d.drawPath(mask,Color.Black)
  } ; return Unit }
  1 -> { val c=input as SemanticsConfiguration; c[SemanticsProperties.Selected]=flag; c.contentDescription=target as String; return Unit }
  // The interpreter card comes first only when flag is false; blocks are keyed b0, b1 and so on by
  // position.
  2 -> { val s=input as PagedScope; if(!flag)s.item("inEnglish"){app.kompakt.cameraplus.i18n.InterpreterCard()}; (target as List<Block>).forEachIndexed{i,b->s.item("b$i"){DocBlock(b)}}; return Unit }
  else -> { val on=input as Boolean; if(!on||flag){ val prefs:Prefs=KameraPlusApp.prefs; prefs.location.value=on; prefs.preferences.edit().putBoolean("location",on).apply() } else (target as ManagedActivityResultLauncher<Array<String>,*>).launch(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.ACCESS_COARSE_LOCATION)) ; return Unit }
}}
}
