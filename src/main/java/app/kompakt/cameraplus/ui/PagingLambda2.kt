/*
 * Calls PagedColumn again with the captured arguments, with p1 used as the Composer.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

class PagingLambda2(private val modifier:Modifier,private val state:Any?,private val horizontal:Boolean,private val rtl:Boolean,private val count:Boolean,private val pageSize:Float,private val entered:(Any?)->Unit,private val changed:Int,private val defaultFlags:Int):Function2<Any?,Any?,Unit> {
  /**
   * Sets the low bit of changed, and rewraps pageSize as Dp.
   */
  override fun invoke(p1: Any?, p2: Any?): Unit { val changed1=changed or 1 ; (again as (Composer, Int) -> Unit)(p1 as Composer, changed1) }
  private val again: @Composable () -> Unit = { PagedColumn(modifier,state,horizontal,rtl,count,Dp(pageSize),entered) }
}
