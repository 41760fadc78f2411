/*
 * Classifies screen sizes in dp by their shortest and longest sides, so rotating the screen does
 * not change the result; zero or negative sizes are never compact.
 */
package com.mellenor.realtimeptt

data class TerminalDisplayPolicy(
    val compactMaxShortestSideDp: Int,
    val compactMaxLongestSideDp: Int,
    val hardwareKeyMaxShortestSideDp: Int,
    val hardwareKeyMaxLongestSideDp: Int
) {
    fun isCompact(screenWidthDp: Int, screenHeightDp: Int): Boolean {
        if (screenWidthDp <= 0 || screenHeightDp <= 0) return false

        val shortestSide = minOf(screenWidthDp, screenHeightDp)
        val longestSide = maxOf(screenWidthDp, screenHeightDp)
        // One side within its limit is enough here.
        return shortestSide <= compactMaxShortestSideDp ||
            longestSide <= compactMaxLongestSideDp
    }

    fun isCompactHardwareTerminal(screenWidthDp: Int, screenHeightDp: Int): Boolean {
        if (screenWidthDp <= 0 || screenHeightDp <= 0) return false

        val shortestSide = minOf(screenWidthDp, screenHeightDp)
        val longestSide = maxOf(screenWidthDp, screenHeightDp)
        // Here both sides must fit: with limits 400 and 700, a 360×800 screen fails.
        return shortestSide <= hardwareKeyMaxShortestSideDp &&
            longestSide <= hardwareKeyMaxLongestSideDp
    }
}
