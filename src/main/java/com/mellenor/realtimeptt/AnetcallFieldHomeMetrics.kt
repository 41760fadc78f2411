/*
 * Holds layout sizes as one immutable value: Compose Dp lengths, TextUnit text sizes, a compact
 * flag and a Float fraction.
 */
package com.mellenor.realtimeptt

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * As a data class it compares by all twenty fields; maxContentWidth alone may be null.
 */
data class AnetcallFieldHomeMetrics(
    val compact: Boolean,
    val maxContentWidth: Dp?,
    val topBarMinHeight: Dp,
    val topBarHorizontalPadding: Dp,
    val topBarVerticalPadding: Dp,
    val contentHorizontalPadding: Dp,
    val contentVerticalPadding: Dp,
    val contentSpacing: Dp,
    val cardCorner: Dp,
    val cardHorizontalPadding: Dp,
    val cardVerticalPadding: Dp,
    val textFontSize: TextUnit,
    val textLineHeight: TextUnit,
    val statusLabelWidth: Dp,
    val waveformMinHeight: Dp,
    val pttWidthFraction: Float,
    val pttMinWidth: Dp,
    val pttMaxWidth: Dp,
    val pttHeight: Dp,
    val pttCorner: Dp
)
