/*
 * Builds a D-shaped Compose outline for the PTT control that scales with the given size.
 */
package com.mellenor.realtimeptt

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** D-shaped PTT outline: flat top edge, straight sides, rounded bottom. */
internal object RoundWatchDShapePttShape : Shape {
  override fun createOutline(
    size: Size,
    layoutDirection: LayoutDirection,
    density: Density,
  ): Outline {
    val width = size.width
    val height = size.height
    // Straight sides run down to 48% of the height before the curve starts.
    val shoulderY = 0.48f * height
    val path = Path()
    path.moveTo(0f, 0f)
    path.lineTo(width, 0f)
    path.lineTo(width, shoulderY)
    // Both curves use control points at 80% height, keeping the sides vertical as they leave the
    // shoulders.
    val controlY = height * 0.8f
    // The right curve ends at the bottom centre, and the left curve mirrors it back to the left
    // shoulder.
    path.cubicTo(width, controlY, width * 0.72f, height, width * 0.5f, height)
    path.cubicTo(width * 0.28f, height, 0f, controlY, 0f, shoulderY)
    path.close()
    return Outline.Generic(path)
  }
}
