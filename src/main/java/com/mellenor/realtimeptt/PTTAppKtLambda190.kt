package com.mellenor.realtimeptt

import androidx.compose.runtime.Composer
import com.mellenor.realtimeptt.core.model.PTTConnectionSnapshot
import com.mellenor.realtimeptt.core.model.TalkgroupSummary

/**
 * Holds the values captured by a composable lambda of PTTApp and forwards them,
 * together with the composer and change flags, to the lambda body.
 */
class PTTAppKtLambda190(
    @JvmField val list: List<*>,
    @JvmField val snapshot: TalkgroupSummary,
    @JvmField val talkgroupId: String,
    @JvmField val connectionSnapshot: PTTConnectionSnapshot,
    @JvmField val been_restored: Boolean,
    @JvmField val tilePosition: MicrophonePresentationState,
    @JvmField val format: Int,
    @JvmField val segments: List<*>,
    @JvmField val volume_level: Boolean,
    @JvmField val timestamp: Boolean,
    @JvmField val direction: Boolean,
    @JvmField val metrics: AnetcallFieldHomeMetrics,
    @JvmField val callback: (Any?) -> Unit,
    @JvmField val secondCallback: (Any?) -> Unit,
    @JvmField val thirdCallback: (Any?, Any?) -> Unit,
    @JvmField val fourthCallback: (Any?) -> Unit,
    @JvmField val fifthCallback: (Any?) -> Unit,
    @JvmField val firstChangedBit: Int,
    @JvmField val secondChangedBit: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * Only composer and changed vary per call; firstChangedBit and secondChangedBit are fixed at
     * construction and are passed alongside them.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        // Order must match pttAppLambda190; the four Booleans and the four (Any?) -> Unit
        // callbacks share types, so a swap compiles but misroutes values.
        pttAppLambda190(list, snapshot, talkgroupId, connectionSnapshot, been_restored, tilePosition, format, segments, volume_level, timestamp, direction, metrics, callback, secondCallback, thirdCallback, fourthCallback, fifthCallback, firstChangedBit, secondChangedBit, composer, changed);
    }
}
