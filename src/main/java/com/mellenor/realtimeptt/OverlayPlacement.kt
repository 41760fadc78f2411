/*
 * Optional x and y coordinates, either of which can stay null.
 */
package com.mellenor.realtimeptt

data class OverlayPlacement(
    val x: Int? = null,
    val y: Int? = null,
)
