package com.mellenor.realtimeptt

import androidx.compose.runtime.Composer
import com.mellenor.realtimeptt.core.model.PTTConnectionSnapshot
import com.mellenor.realtimeptt.core.model.TalkgroupSummary
import com.mellenor.realtimeptt.feature.ptt.PTTAudioLevelSnapshot

/**
 * Holds the values captured by a composable lambda of PTTApp and forwards them,
 * together with the composer and change flags, to the lambda body.
 */
class PTTAppKtLambda64(
    @JvmField val list: List<*>,
    @JvmField val snapshot: TalkgroupSummary,
    @JvmField val talkgroupId: String,
    @JvmField val connectionSnapshot: PTTConnectionSnapshot,
    @JvmField val been_restored: Boolean,
    @JvmField val selectedTalkgroup: Boolean,
    @JvmField val tilePosition: String,
    @JvmField val format: MicrophonePresentationState,
    @JvmField val crash: PTTAudioLevelSnapshot,
    @JvmField val tag: Int,
    @JvmField val pinned: Boolean,
    @JvmField val text: String,
    @JvmField val callback: (Any?) -> Unit,
    @JvmField val secondCallback: () -> Unit,
    @JvmField val firstChangedBit: Int,
    @JvmField val secondChangedBit: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * Captured values, including the PTTAudioLevelSnapshot in crash, are fixed at construction; a
     * newer snapshot reaches the body only through a new instance of this class.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        // Three Strings and three Booleans share types, so their order against pttAppLambda64 is
        // checked only by position.
        pttAppLambda64(list, snapshot, talkgroupId, connectionSnapshot, been_restored, selectedTalkgroup, tilePosition, format, crash, tag, pinned, text, callback, secondCallback, firstChangedBit, secondChangedBit, composer, changed);
    }
}
