/*
 * Captures the device identity strings, SDK level and screen size in dp as one value. Every field
 * has a default, so an instance can also be built without a Context.
 */
package com.mellenor.realtimeptt

import android.content.Context
import android.os.Build

data class TerminalRuntimeEnvironment(
    val manufacturer: String = "",
    val model: String = "",
    val product: String = "",
    val device: String = "",
    val sdkInt: Int = 0,
    val screenWidthDp: Int = 0,
    val screenHeightDp: Int = 0
) {
    companion object {
        /**
         * Build fields are platform types, so orEmpty maps a null to an empty string.
         */
        fun from(context: Context): TerminalRuntimeEnvironment {
            val configuration = context.resources.configuration
            return TerminalRuntimeEnvironment(
                manufacturer = Build.MANUFACTURER.orEmpty(),
                model = Build.MODEL.orEmpty(),
                product = Build.PRODUCT.orEmpty(),
                device = Build.DEVICE.orEmpty(),
                sdkInt = Build.VERSION.SDK_INT,
                screenWidthDp = configuration.screenWidthDp,
                screenHeightDp = configuration.screenHeightDp
            )
        }
    }
}
