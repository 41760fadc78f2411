package okio

import android.media.AudioRecord
import android.media.AudioTrack

/**
 * Both builders need API 23 or later, so callers must check first.
 */
object `NioSystemFileSystem$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun newAudioRecordBuilder(): AudioRecord.Builder {
        return AudioRecord.Builder()
    }

    @JvmStatic
    fun newAudioTrackBuilder(): AudioTrack.Builder {
        return AudioTrack.Builder()
    }
}
