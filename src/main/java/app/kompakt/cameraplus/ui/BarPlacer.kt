/*
 * Places a page-style scroll indicator. Bars and extra breaks are (top, height) pairs used to
 * split the content into page stops that avoid cutting a bar. The scroll position is then mapped
 * to an offset and size within those stops. Returns null when disabled, when nothing is measured
 * or scrollable, when there are no bars, or when there is only one stop.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState

class BarPlacer(private val scrollState:ScrollState,private val enabled:Boolean,private val barsByKey:HashMap<Any,Pair<Int,Int>>,private val breaks:PageBreaks,private val gapPx:Int,private val placed:MutableIntState,private val extra:MutableIntState):Function0<BarPlace?> {
  override fun invoke(): BarPlace? {
    // Read only so that a snapshot observer of this call recomputes when placed changes.
    placed.intValue
    val vp=scrollState.viewportSize
    return if(!enabled)null else {
      val marks=barsByKey.values.toList() + breaks.extra.values.flatten()
      if(vp<=0||scrollState.maxValue<=0||barsByKey.isEmpty())null else {
        val stops:IntArray=if(vp>0&&marks.isNotEmpty()){
          val bars=marks.sortedWith(Comparator{a,b->a.first.compareTo(b.first)}); val totalH=bars.maxOf{it.first+it.second}
          val positions=mutableListOf(0); var currentTop=0; var barScanIdx=0
          // The loop skips bars starting at or above the current top, then passes bars that end
          // within the page, with 1 px of slack. The first bar that does not fit sets the next
          // stop at its top minus gapPx, or at its top if that would not advance. There are at
          // most 5000 stops.
          while(positions.size<5_000){val pageEnd=currentTop+vp; while(barScanIdx<bars.size&&bars[barScanIdx].first<=currentTop)barScanIdx++; var coveredIdx=barScanIdx; while(coveredIdx<bars.size&&bars[coveredIdx].first+bars[coveredIdx].second<=pageEnd+1)coveredIdx++
            val nextBest=if(coveredIdx>=bars.size){if(!bars.any{it.first<=currentTop&&it.first+it.second>pageEnd+1})break
              // With every bar fitting, the loop stops unless a bar crosses the page end;
              // otherwise it advances 90% of a page, capped at the last full page. For example, vp
              // 1000 and height 2500 give 900 from 0.
              minOf(9*vp/10+currentTop,totalH-vp)
            }else{val bar=bars[coveredIdx].first;if(bar-gapPx>currentTop)bar-gapPx else bar}
            // A stop that does not advance ends the loop, so it cannot spin.
            if(nextBest<=currentTop)break; positions+=nextBest; currentTop=nextBest}
          positions.toIntArray()}else intArrayOf(0)
        if(stops.size<=1)null else {
          val scrollPos=scrollState.value
          val scrollPage=if(stops.size<=1)0f to 1f else{
            var pi=-1; for(idx in stops.indices.reversed())if(stops[idx]<=scrollPos+1){pi=idx;break}; if(pi<0)pi=0
            // The fraction of the way to the next stop, e.g. stops 0, 900, 1800 with scroll 450
            // give page 0 and 0.5.
            val posInPage=if(pi<stops.size-1)((scrollPos-stops[pi]).toFloat()/(stops[pi+1]-stops[pi])).coerceIn(0f,1f) else 0f
            // Each stop gets an equal share, so 3 stops give 1/3, with the offset clamped to at
            // most 2/3.
            val pageSize=1f/stops.size
            (((pi+posInPage)*pageSize).coerceIn(0f,1f-pageSize)) to pageSize}
          val (scrollVal,pgSize)=scrollPage; val coveredHere=marks.any{it.first+it.second>scrollPos+vp+1}
          // More lies below when any mark reaches past the view, or when extra is 0 and the
          // end has not been reached.
          BarPlace(scrollVal,pgSize,scrollPos>0,coveredHere||(extra.intValue==0&&scrollPos<scrollState.maxValue))
      }}}
  }
}
