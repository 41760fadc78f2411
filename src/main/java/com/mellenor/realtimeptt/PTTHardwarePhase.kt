/*
 * The press and release phases of a PTT key.
 */
package com.mellenor.realtimeptt

enum class PTTHardwarePhase {
    DOWN,
    UP,
}
