/*
 * Thin wrappers that forward straight to Android platform calls for stopping the foreground state,
 * building notifications and channels, registering receivers, and building audio focus, recording
 * and playback objects. Each body is a single call with no branching.
 */
package com.mellenor.realtimeptt

import android.app.Notification
import android.app.NotificationChannel
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioFocusRequest
import android.media.AudioRecord
import android.media.AudioTrack

/**
 * flags go to Service.stopForeground unchanged, where the STOP_FOREGROUND_* bits decide whether
 * the notification is removed.
 */
fun PTTRuntimeService.stopForegroundCompat(flags: Int) {
    stopForeground(flags)
}

fun newNotificationBuilder(context: Context, channelId: String): Notification.Builder {
    return Notification.Builder(context, channelId)
}

fun newNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
    return NotificationChannel(id, name, importance)
}

fun PTTRuntimeService.registerReceiverCompat(
    receiver: BroadcastReceiver,
    filter: IntentFilter,
    receiverFlags: Int,
): Intent? {
    // Returns the current sticky Intent matching filter, or null when there is none.
    return registerReceiver(receiver, filter, receiverFlags)
}

fun newAudioFocusRequestBuilder(focusGain: Int): AudioFocusRequest.Builder {
    return AudioFocusRequest.Builder(focusGain)
}

fun newAudioRecordBuilder(): AudioRecord.Builder {
    return AudioRecord.Builder()
}

fun newAudioTrackBuilder(): AudioTrack.Builder {
    return AudioTrack.Builder()
}

fun MainActivity.setShowWhenLockedCompat(showWhenLocked: Boolean) {
    setShowWhenLocked(showWhenLocked)
}

fun MainActivity.setTurnScreenOnCompat(turnScreenOn: Boolean) {
    setTurnScreenOn(turnScreenOn)
}
