package com.mellenor.realtimeptt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

/**
 * Holds the values captured by a composable lambda of PTTApp and forwards them,
 * together with the composer and change flags, to the lambda body.
 */
class PTTAppKtLambda58(
    @JvmField val rowScope: RowScope,
    @JvmField val tiandituUrlTemplate: String,
    @JvmField val label: String,
    @JvmField val messageId: Long,
    @JvmField val secondLabel: String,
    @JvmField val baseUrl: String,
    @JvmField val mediaSessionId: Long,
    @JvmField val callback: () -> Unit,
    @JvmField val metrics: AnetcallFieldHomeMetrics,
    @JvmField val firstChangedBit: Int,
    @JvmField val thirdChangedBit: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * rowScope is passed first so the body can use RowScope modifiers.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        // Order must match pttAppLambda58; the four Strings and the two Longs messageId and
        // mediaSessionId share types, so swaps compile silently.
        pttAppLambda58(rowScope, tiandituUrlTemplate, label, messageId, secondLabel, baseUrl, mediaSessionId, callback, metrics, firstChangedBit, thirdChangedBit, composer, changed);
    }
}
