/*
 * Two ways screen push-to-talk input is read: gesture presses or raw motion events.
 */
package com.mellenor.realtimeptt

enum class ScreenPttInputMode {
    GESTURE_PRESS,
    RAW_MOTION_EVENT,
}
