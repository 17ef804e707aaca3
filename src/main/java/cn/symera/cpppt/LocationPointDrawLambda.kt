/*
 * Holds the arguments for one location point's draw and replays them as a function of DrawScope,
 * so the draw can run later.
 */
package cn.symera.cpppt

import androidx.compose.ui.graphics.drawscope.DrawScope
import cn.symera.cpppt.data.LocationPoint

internal class LocationPointDrawLambda(
    private val point: LocationPoint,
    private val index: Int,
    private val items: List<HistoryOpPin>,
    private val label: String?,
    private val timestamp: Long
) : Function1<DrawScope, Unit> {
  /**
   * Forwards the captured values unchanged to drawLocationPoint, with the scope last.
   */
  override operator fun invoke(drawScope: DrawScope): Unit =
      drawLocationPoint(point,index,items,label,timestamp,drawScope)
}
