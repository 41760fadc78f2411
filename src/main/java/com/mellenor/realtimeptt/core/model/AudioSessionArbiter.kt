/*
 * Grants and tracks audio session leases, each tied to an owner and a key, and decides on every
 * request whether existing leases stand in the way. A request is first normalized. A lease that
 * already matches it is returned as is. If any conflicting lease has equal or higher priority, the
 * request is denied. Otherwise lower-priority conflicting leases are removed and a new lease is
 * recorded. The release methods remove leases by id, by owner and key, by owner, or all at once.
 * Every public method is synchronized, so the shared lease map and sequence counter change under
 * one caller at a time.
 */
package com.mellenor.realtimeptt.core.model

class AudioSessionArbiter(
    private val clockMs: () -> Long = { System.currentTimeMillis() }
) {
    // Keyed by lease id, and kept in insertion order so the returned lists follow grant order.
    private val activeLeases = LinkedHashMap<String, AudioSessionLease>()
    // Makes lease ids unique even when the same owner and key are granted again after a release.
    private var nextLeaseSequence: Long = 1L

    @Synchronized
    fun request(request: AudioSessionRequest): AudioSessionDecision {
        // Normalizing first lets a blank key match a lease stored under the owner's name.
        val normalizedRequest = request.normalized()
        // The same owner asking again for the same key keeps its existing lease.
        activeLeases.values.firstOrNull { lease ->
            lease.owner == normalizedRequest.owner && lease.key == normalizedRequest.key
        }?.let { existing ->
            return AudioSessionDecision(
                granted = true,
                lease = existing,
                active = activeLeases.values.toList()
            )
        }

        val conflicting = activeLeases.values.filter { conflicts(it, normalizedRequest) }
        // Conflicting leases of equal or higher priority block the request; lower ones are preempted.
        val blockers = conflicting.filter { it.owner.priority >= normalizedRequest.owner.priority }
        // Example: a priority-5 request against conflicting leases of priority 3 and 5 is denied
        // because of the 5, and nothing is removed.
        if (blockers.isNotEmpty()) {
            return AudioSessionDecision(
                granted = false,
                lease = null,
                deniedBy = blockers,
                active = activeLeases.values.toList()
            )
        }

        // Removal happens only once no blocker exists, so a denied request never evicts a lease.
        conflicting.forEach { activeLeases.remove(it.id) }
        val lease = AudioSessionLease(
            id = buildLeaseId(normalizedRequest.owner, normalizedRequest.key),
            owner = normalizedRequest.owner,
            key = normalizedRequest.key,
            channelId = normalizedRequest.channelId,
            resources = normalizedRequest.owner.resources,
            grantedAtElapsedMs = clockMs()
        )
        activeLeases[lease.id] = lease
        return AudioSessionDecision(
            granted = true,
            lease = lease,
            preempted = conflicting,
            active = activeLeases.values.toList()
        )
    }

    @Synchronized
    fun release(leaseId: String): AudioSessionLease? = activeLeases.remove(leaseId)

    @Synchronized
    fun release(owner: AudioSessionOwner, key: String): AudioSessionLease? {
        // Normalized the same way as in request, so a blank key finds the lease stored under the
        // owner's name.
        val normalizedKey = normalizedKey(key, owner)
        // At most one lease per owner and key exists, because request reuses a matching lease
        // instead of adding another.
        val lease = activeLeases.values.firstOrNull { it.owner == owner && it.key == normalizedKey } ?: return null
        activeLeases.remove(lease.id)
        return lease
    }

    @Synchronized
    fun releaseOwner(owner: AudioSessionOwner): List<AudioSessionLease> {
        // Collected into a new list before removal, so the map is not changed while it is being
        // iterated.
        val released = activeLeases.values.filter { it.owner == owner }
        released.forEach { activeLeases.remove(it.id) }
        return released
    }

    @Synchronized
    fun releaseAll(): List<AudioSessionLease> {
        // Copied before clearing, so the caller still receives every lease that was released.
        val released = activeLeases.values.toList()
        activeLeases.clear()
        return released
    }

    @Synchronized
    fun snapshot(): AudioSessionSnapshot = AudioSessionSnapshot(activeLeases.values.toList())

    // The order of checks decides the outcome: the sharing rule overrides the exclusive flags and
    // resource overlap.
    private fun conflicts(lease: AudioSessionLease, request: AudioSessionRequest): Boolean {
        if (lease.owner == request.owner && lease.key == request.key) return false
        if (pttIdleReceiveAndStoredVoiceMessageCanShare(lease.owner, request.owner)) return false
        if (livePttOrMessageConflict(lease.owner, request.owner)) return true
        if (lease.owner.exclusive || request.owner.exclusive) return true
        return lease.resources.any { resource -> request.owner.resources.contains(resource) }
    }

    private fun livePttOrMessageConflict(
        activeOwner: AudioSessionOwner,
        requestedOwner: AudioSessionOwner
    ): Boolean {
        // Using a set makes each rule the same whichever owner is active and whichever is
        // requesting.
        val owners = setOf(activeOwner, requestedOwner)
        if (
            owners.contains(AudioSessionOwner.VoiceMessageRecording) &&
            owners.contains(AudioSessionOwner.VoiceMessagePlayback)
        ) {
            return true
        }
        if (
            !owners.contains(AudioSessionOwner.VoiceMessageRecording) &&
            !owners.contains(AudioSessionOwner.VoiceMessagePlayback)
        ) {
            // Neither owner is a voice-message owner, so later checks in conflicts decide.
            return false
        }
        val highPriorityLivePttOwners = setOf(
            AudioSessionOwner.PhoneCallInterruption,
            AudioSessionOwner.EmergencySos,
            AudioSessionOwner.VideoCall,
            AudioSessionOwner.VoiceCall,
            AudioSessionOwner.PttFloorTransmit
        )
        // Example: VoiceMessagePlayback requested while VoiceCall holds a lease returns true.
        return activeOwner in highPriorityLivePttOwners || requestedOwner in highPriorityLivePttOwners
    }

    private fun pttIdleReceiveAndStoredVoiceMessageCanShare(
        activeOwner: AudioSessionOwner,
        requestedOwner: AudioSessionOwner
    ): Boolean {
        val owners = setOf(activeOwner, requestedOwner)
        return owners.contains(AudioSessionOwner.PttGroupReceive) &&
            (
                owners.contains(AudioSessionOwner.VoiceMessageRecording) ||
                    owners.contains(AudioSessionOwner.VoiceMessagePlayback)
                )
    }

    private fun buildLeaseId(owner: AudioSessionOwner, key: String): String {
        // Example: owner VoiceCall, key "alpha" and counter 3 give "VoiceCall:alpha:3", and the
        // counter moves to 4.
        val sequence = nextLeaseSequence++
        return "${owner.name}:$key:$sequence"
    }

    private fun AudioSessionRequest.normalized(): AudioSessionRequest {
        // The channel id is only trimmed, while a blank key is replaced by the owner's name.
        return copy(key = normalizedKey(key, owner), channelId = channelId.trim())
    }

    // A blank key falls back to the owner's name.
    private fun normalizedKey(key: String, owner: AudioSessionOwner): String {
        return key.trim().ifBlank { owner.name }
    }
}
