/*
 * Obtains device location fixes from the Android LocationManager and builds status reports about
 * location health for a push-to-talk client. currentFix prefers a recent cached fix and otherwise
 * waits, with a timeout, for one live update. currentStatus combines permission, provider state,
 * the age of the last fix, a satellite snapshot, battery and network type into a
 * LocationStatusSummary. Satellite data comes from a GnssStatus callback or, failing that, from
 * parsed NMEA GSV sentences; both are registered lazily by startStatusMonitoring, which both
 * public entry points call. The last fix that was returned or found is shared through
 * lastSuccessfulFix, which recordFix sets.
 */
package com.mellenor.realtimeptt

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.OnNmeaMessageListener
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.mellenor.realtimeptt.core.network.LocationFixRequestDto
import com.mellenor.realtimeptt.feature.messaging.LocationFixSummary
import com.mellenor.realtimeptt.feature.messaging.LocationStatusSummary
import java.time.Instant
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Only the application context is kept from the passed context; it is used for system services,
 * permission checks and the battery broadcast.
 */
class AndroidGnssLocationProvider(
    context: Context,
    private val terminalProductProfile: TerminalProductProfile,
) {
    /**
     * Durations are in milliseconds and accuracies in meters; the status strings become
     * LocationStatusSummary.status.
     */
    private companion object {
        const val DEFAULT_LOCATION_TIMEOUT_MS = 8_000L
        const val LAST_KNOWN_MAX_AGE_MS = 120_000L
        const val LAST_KNOWN_MAX_ACCURACY_M = 2_000f
        const val GNSS_STATUS_MAX_AGE_MS = 120_000L
        const val NMEA_GSV_BUCKET_MAX_AGE_MS = 5_000L
        /**
         * 5 × 60 × 1000 = 300,000 ms: a last fix older than five minutes is reported as stale
         * instead of fixed.
         */
        const val STATUS_STALE_FIX_AGE_MS = 5L * 60L * 1000L
        const val LOCATION_STATUS_NO_PERMISSION = "no_permission"
        const val LOCATION_STATUS_PROVIDER_DISABLED = "provider_disabled"
        const val LOCATION_STATUS_SEARCHING = "searching"
        const val LOCATION_STATUS_UNAVAILABLE = "unavailable"
        const val LOCATION_STATUS_STALE = "stale"
        const val LOCATION_STATUS_FIXED = "fixed"
        const val LOCATION_MODE_STANDBY = "standby"
        /**
         * Reported as accuracyM when a Location carries no accuracy value.
         */
        const val UNKNOWN_ACCURACY_M = 20_000.0
    }

    private val appContext = context.applicationContext
    private val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    /**
     * GNSS status and NMEA callbacks are delivered through this handler, so they run on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * currentStatus reads this before it asks the platform for a last known location.
     */
    @Volatile
    private var lastSuccessfulFix: LocationFixSummary? = null

    /**
     * Set only after registration returns without throwing, so a failed registration is tried
     * again on the next startStatusMonitoring call.
     */
    @Volatile
    private var gnssCallbackRegistered = false

    @Volatile
    private var nmeaListenerRegistered = false

    /**
     * Written by the GnssStatus callback, or by the NMEA listener while no GnssStatus callback is
     * registered.
     */
    @Volatile
    private var latestGnssSnapshot: GnssSnapshot? = null

    /**
     * Cleared when a GNSS session starts and set on its first fix, so it holds the time to first
     * fix of the current session.
     */
    @Volatile
    private var latestTtffMs: Long? = null

    /**
     * Keyed by the GSV talker field, for example a field ending in GSV. Only parseNmeaGsvSnapshot
     * touches it, and that runs on the main-thread handler.
     */
    private val nmeaGsvBuckets = mutableMapOf<String, NmeaGsvBucket>()

    private data class GnssSnapshot(
        val satelliteCount: Int,
        val usedInFixCount: Int,
        val hasAlmanacCount: Int,
        val hasEphemerisCount: Int,
        val cn0MeanDbHz: Double?,
        val top4Cn0MeanDbHz: Double?,
        val ttffMs: Long?,
        val capturedAtMs: Long,
    )

    private data class BatterySnapshot(
        val levelPct: Double?,
        val charging: Boolean,
    )

    /**
     * Collects one multi-sentence GSV cycle for a single talker; receivedMessages holds the
     * sentence numbers seen and cn0Values the signal strengths gathered so far.
     */
    private data class NmeaGsvBucket(
        var totalMessages: Int,
        var totalSatellites: Int,
        var updatedAtMs: Long,
        val receivedMessages: MutableSet<Int> = mutableSetOf(),
        val cn0Values: MutableList<Double> = mutableListOf(),
    )

    /**
     * GnssStatus.Callback exists only from API 24, so older devices get null and report no
     * satellite data.
     */
    private val gnssStatusCallback: GnssStatus.Callback? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            object : GnssStatus.Callback() {
                override fun onStarted() {
                    latestTtffMs = null
                }

                override fun onFirstFix(ttffMillis: Int) {
                    // A negative value is clamped to zero.
                    latestTtffMs = ttffMillis.toLong().coerceAtLeast(0L)
                }

                override fun onSatelliteStatusChanged(status: GnssStatus) {
                    latestGnssSnapshot = status.toSnapshot(latestTtffMs)
                }
            }
        } else {
            null
        }

    private val nmeaListener: OnNmeaMessageListener? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // An NMEA snapshot always carries 0 for used-in-fix, almanac and ephemeris, so it
            // stands in only while no GnssStatus callback is registered.
            OnNmeaMessageListener { nmea, _ ->
                parseNmeaGsvSnapshot(nmea)?.let { snapshot ->
                    if (!gnssCallbackRegistered) latestGnssSnapshot = snapshot
                }
            }
        } else {
            null
        }

    /**
     * Either fine or coarse permission is enough here, but startStatusMonitoring needs fine
     * permission, so a coarse-only grant gives fixes without satellite data.
     */
    fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * Throws SecurityException without permission, and IllegalStateException when no provider is
     * enabled or no fix can be found at all. Every fix it returns is stored through recordFix.
     */
    @SuppressLint("MissingPermission")
    suspend fun currentFix(timeoutMs: Long = DEFAULT_LOCATION_TIMEOUT_MS): LocationFixSummary {
        if (!hasLocationPermission()) throw SecurityException("location permission is required")
        startStatusMonitoring()
        val providers = enabledProviders()
        if (providers.isEmpty()) throw IllegalStateException("no enabled Android location provider")

        lastKnownFix(providers)
            ?.takeIf { location ->
                val ageMs = System.currentTimeMillis() - location.time
                // For example, a cached fix 90 s old with 50 m accuracy is returned at once. A fix
                // with a future timestamp gives a negative age and is rejected.
                ageMs in 0..LAST_KNOWN_MAX_AGE_MS &&
                    location.accuracy <= LAST_KNOWN_MAX_ACCURACY_M
            }
            ?.let { return recordFix(it.toLocationFixSummary()) }

        // The timeout is clamped to at least 1,000 ms, so 200 becomes 1,000. On timeout, or when
        // no provider accepts the request, the newest last known fix is used whatever its age or
        // accuracy.
        val live = withTimeoutOrNull(timeoutMs.coerceAtLeast(1_000L)) {
            requestFreshLocation(providers)
        } ?: lastKnownFix(providers)

        return recordFix(
            live?.toLocationFixSummary()
                ?: throw IllegalStateException("location fix is unavailable"),
        )
    }

    /**
     * mode, activeTrackingEnabled and provider are copied into the summary unchanged; error only
     * affects the unavailable status and the error fields.
     */
    fun currentStatus(
        mode: String = LOCATION_MODE_STANDBY,
        activeTrackingEnabled: Boolean = false,
        provider: String = "",
        error: Throwable? = null,
    ): LocationStatusSummary {
        if (hasLocationPermission()) {
            startStatusMonitoring()
        }
        // Read again after monitoring starts; an exception is not thrown here, and a missing
        // permission is reported as a status instead.
        val hasPermission = hasLocationPermission()
        val gpsEnabled = providerEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = providerEnabled(LocationManager.NETWORK_PROVIDER)
        val passiveEnabled = providerEnabled(LocationManager.PASSIVE_PROVIDER)
        val locationEnabled = isLocationEnabled(gpsEnabled, networkEnabled, passiveEnabled)
        val lastFix = if (!hasPermission) {
            null
        } else {
            // When this instance has no recorded fix, the platform's last known fix is recorded.
            // Later calls reuse it as it ages, so it moves from fixed to stale.
            lastSuccessfulFix ?: lastKnownFix(enabledProviders())?.toLocationFixSummary()?.also { recordFix(it) }
        }
        // The age comes from parsing capturedAt back. A value that cannot be parsed gives a null
        // age, and the status then becomes stale rather than fixed.
        val fixAgeMs = lastFix?.capturedAtEpochMillis()?.let { capturedAtMs ->
            (System.currentTimeMillis() - capturedAtMs).coerceAtLeast(0L)
        }
        // A satellite snapshot older than 120 s is dropped and reported as null counts.
        val snapshot = latestGnssSnapshot?.takeIf { it.isFresh() }
        // The first matching branch wins. For example, a fix 4 minutes old gives fixed and one 6
        // minutes old gives stale. With no fix, no fresh satellites and an error, the result is
        // unavailable; with no error it is searching.
        val status = when {
            !hasPermission -> LOCATION_STATUS_NO_PERMISSION
            // isLocationEnabled can report the system switch as on while every provider reports
            // disabled; the second clause catches that case.
            !locationEnabled || (!gpsEnabled && !networkEnabled && !passiveEnabled) -> LOCATION_STATUS_PROVIDER_DISABLED
            lastFix != null && fixAgeMs != null && fixAgeMs <= STATUS_STALE_FIX_AGE_MS -> LOCATION_STATUS_FIXED
            lastFix != null -> LOCATION_STATUS_STALE
            (snapshot == null || snapshot.satelliteCount <= 0) && error != null -> LOCATION_STATUS_UNAVAILABLE
            else -> LOCATION_STATUS_SEARCHING
        }
        // Null when the sticky battery broadcast is unavailable, leaving both battery fields null.
        val battery = batterySnapshot()
        return LocationStatusSummary(
            status = status,
            mode = mode,
            activeTrackingEnabled = activeTrackingEnabled,
            permissionGranted = hasPermission,
            locationEnabled = locationEnabled,
            gpsProviderEnabled = gpsEnabled,
            networkProviderEnabled = networkEnabled,
            passiveProviderEnabled = passiveEnabled,
            provider = provider,
            lastFixProvider = lastFix?.provider.orEmpty(),
            lastFixCapturedAt = lastFix?.capturedAt.orEmpty(),
            lastFixAccuracyM = lastFix?.accuracyM,
            lastFixAgeMs = fixAgeMs,
            isMockLocation = lastFix?.isMockLocation == true,
            satelliteCount = snapshot?.satelliteCount,
            usedInFixCount = snapshot?.usedInFixCount,
            hasAlmanacCount = snapshot?.hasAlmanacCount,
            hasEphemerisCount = snapshot?.hasEphemerisCount,
            cn0MeanDbHz = snapshot?.cn0MeanDbHz,
            top4Cn0MeanDbHz = snapshot?.top4Cn0MeanDbHz,
            ttffMs = latestTtffMs,
            batteryLevelPct = battery?.levelPct,
            batteryCharging = battery?.charging,
            networkType = networkType(),
            errorCode = error?.javaClass?.simpleName.orEmpty(),
            errorMessage = error?.message.orEmpty(),
            capturedAt = Instant.now().toString(),
        )
    }

    /**
     * Copies the fix fields into the network DTO, with a device label from the product profile and
     * two fixed literal values passed by position.
     */
    fun toLocationFixRequest(fix: LocationFixSummary): LocationFixRequestDto =
        LocationFixRequestDto(
            AndroidClientMetadata.deviceLabel(terminalProductProfile),
            "1.0.220",
            10220,
            provider = fix.provider,
            latitude = fix.latitude,
            longitude = fix.longitude,
            altitudeM = fix.altitudeM,
            accuracyM = fix.accuracyM,
            verticalAccuracyM = fix.verticalAccuracyM,
            bearingDeg = fix.bearingDeg,
            speedMps = fix.speedMps,
            isMockLocation = fix.isMockLocation,
            capturedAt = fix.capturedAt,
        )

    /**
     * The order matters: requestFreshLocation registers with the first provider in this list that
     * accepts.
     */
    private fun enabledProviders(): List<String> =
        listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        ).filter { provider -> providerEnabled(provider) }

    /**
     * A provider whose query throws counts as disabled.
     */
    private fun providerEnabled(provider: String): Boolean =
        runCatching { locationManager.isProviderEnabled(provider) }.getOrDefault(false)

    private fun isLocationEnabled(
        gpsEnabled: Boolean,
        networkEnabled: Boolean,
        passiveEnabled: Boolean,
    ): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the system-wide location switch is used, falling back to the
            // per-provider result if the call throws.
            runCatching { locationManager.isLocationEnabled }
                .getOrDefault(gpsEnabled || networkEnabled || passiveEnabled)
        } else {
            gpsEnabled || networkEnabled || passiveEnabled
        }

    /**
     * Picks the newest cached location by timestamp across the given providers. Providers that
     * throw or have none are skipped, and the result is null when nothing is found.
     */
    @SuppressLint("MissingPermission")
    private fun lastKnownFix(providers: List<String>): Location? =
        providers.mapNotNull { provider ->
            runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull()
        }.maxByOrNull { it.time }

    /**
     * Suspends until one location arrives and resumes with that single location.
     */
    private suspend fun requestFreshLocation(providers: List<String>): Location? =
        withContext(Dispatchers.Main.immediate) {
            // The completed flag keeps the continuation from resuming twice, whether a late update
            // or the no-provider path comes after a delivery or a cancellation.
            suspendCancellableCoroutine { continuation ->
                var completed = false
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        if (completed) return
                        completed = true
                        // The listener removes itself after the first update, so it never delivers
                        // a second location.
                        runCatching { locationManager.removeUpdates(this) }
                        continuation.resume(location)
                    }

                    @Deprecated("Deprecated in Android API 29")
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

                    override fun onProviderEnabled(provider: String) = Unit

                    override fun onProviderDisabled(provider: String) = Unit
                }
                // Cancellation, for example by the timeout in currentFix, removes the listener so
                // the provider stops sending updates.
                continuation.invokeOnCancellation {
                    completed = true
                    runCatching { locationManager.removeUpdates(listener) }
                }

                // Stops at the first provider that accepts the update request.
                @SuppressLint("MissingPermission")
                val requested = providers.any { provider ->
                    runCatching {
                        // Requests updates at intervals of at least 1,000 ms with no minimum
                        // distance, delivered on the main looper.
                        locationManager.requestLocationUpdates(
                            provider,
                            1_000L,
                            0f,
                            listener,
                            Looper.getMainLooper(),
                        )
                    }.isSuccess
                }
                // With no accepted provider the call resumes with null at once, so currentFix does
                // not wait out its timeout.
                if (!requested && !completed) {
                    completed = true
                    continuation.resume(null)
                }
            }
        }

    /**
     * Registers the GnssStatus callback and NMEA listener once each; calling it again after they
     * are registered does nothing.
     */
    @SuppressLint("MissingPermission")
    private fun startStatusMonitoring() {
        // Only fine permission passes this check, so a coarse-only grant returns here and leaves
        // the satellite fields empty.
        if (
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gnssStatusCallback?.let { callback ->
                if (!gnssCallbackRegistered) {
                    runCatching {
                        locationManager.registerGnssStatusCallback(callback, mainHandler)
                        gnssCallbackRegistered = true
                    }
                }
            }
            nmeaListener?.let { listener ->
                if (!nmeaListenerRegistered) {
                    runCatching {
                        locationManager.addNmeaListener(listener, mainHandler)
                        nmeaListenerRegistered = true
                    }
                }
            }
        }
    }

    /**
     * Stores the fix as the shared last fix and returns it, so callers can wrap a return value in
     * one step.
     */
    private fun recordFix(fix: LocationFixSummary): LocationFixSummary {
        lastSuccessfulFix = fix
        return fix
    }

    /**
     * Converts a platform Location into the summary. Provider names outside gps, network and
     * passive become unknown.
     */
    private fun Location.toLocationFixSummary(): LocationFixSummary =
        LocationFixSummary(
            provider = when (provider) {
                LocationManager.GPS_PROVIDER -> "gps"
                LocationManager.NETWORK_PROVIDER -> "network"
                LocationManager.PASSIVE_PROVIDER -> "passive"
                else -> "unknown"
            },
            latitude = latitude,
            longitude = longitude,
            altitudeM = altitude.takeIf { hasAltitude() },
            accuracyM = accuracy.takeIf { hasAccuracy() }?.toDouble() ?: UNKNOWN_ACCURACY_M,
            verticalAccuracyM = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Vertical accuracy exists only from API 26, so it is null on older devices.
                verticalAccuracyMeters.takeIf { hasVerticalAccuracy() }?.toDouble()
            } else {
                null
            },
            bearingDeg = bearing.takeIf { hasBearing() }?.toDouble(),
            speedMps = speed.takeIf { hasSpeed() }?.toDouble(),
            isMockLocation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) isMock else isFromMockProvider,
            capturedAt = Instant.ofEpochMilli(time.takeIf { it > 0 } ?: System.currentTimeMillis()).toString(),
        )

    /**
     * Returns null instead of throwing when capturedAt is not an ISO instant.
     */
    private fun LocationFixSummary.capturedAtEpochMillis(): Long? =
        runCatching { Instant.parse(capturedAt).toEpochMilli() }.getOrNull()

    /**
     * Every satellite is counted, but a NaN or negative C/N0 is left out of the means. For
     * example, values 40, 35, 30, 28 and 20 give a mean of 153 / 5 = 30.6 and a top-four mean of
     * 133 / 4 = 33.25.
     */
    @Suppress("DEPRECATION")
    private fun GnssStatus.toSnapshot(ttffMs: Long?): GnssSnapshot {
        val cn0s = mutableListOf<Double>()
        var usedInFixCount = 0
        var hasAlmanacCount = 0
        var hasEphemerisCount = 0
        repeat(satelliteCount) { index ->
            val cn0 = getCn0DbHz(index).toDouble()
            if (cn0.isFinite() && cn0 >= 0.0) cn0s.add(cn0)
            if (usedInFix(index)) usedInFixCount += 1
            if (hasAlmanacData(index)) hasAlmanacCount += 1
            if (hasEphemerisData(index)) hasEphemerisCount += 1
        }
        val top4 = cn0s.sortedDescending().take(4)
        return GnssSnapshot(
            satelliteCount = satelliteCount,
            usedInFixCount = usedInFixCount,
            hasAlmanacCount = hasAlmanacCount,
            hasEphemerisCount = hasEphemerisCount,
            cn0MeanDbHz = cn0s.average().takeIf { cn0s.isNotEmpty() },
            top4Cn0MeanDbHz = top4.average().takeIf { top4.isNotEmpty() },
            ttffMs = ttffMs,
            capturedAtMs = System.currentTimeMillis(),
        )
    }

    /**
     * Reads a GSV sentence laid out as talker, total sentence count, this sentence's number and
     * satellites in view, followed by four fields per satellite whose last is C/N0. The checksum
     * after the asterisk is dropped.
     */
    private fun parseNmeaGsvSnapshot(sentence: String): GnssSnapshot? {
        val raw = sentence.trim()
        if (!raw.startsWith("$") || !raw.contains("GSV")) return null
        val body = raw.substringAfter('$').substringBefore('*')
        val fields = body.split(',')
        val talker = fields.getOrNull(0)?.takeIf { it.endsWith("GSV") } ?: return null
        // A sentence without a valid total or sentence number is ignored, while a missing
        // satellite count is treated as 0.
        val totalMessages = fields.getOrNull(1)?.toIntOrNull()?.coerceAtLeast(1) ?: return null
        val messageNumber = fields.getOrNull(2)?.toIntOrNull()?.coerceAtLeast(1) ?: return null
        val totalSatellites = fields.getOrNull(3)?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val now = System.currentTimeMillis()
        // Keys are copied first so buckets older than 5 s can be removed while iterating.
        nmeaGsvBuckets.keys.toList().forEach { key ->
            val bucket = nmeaGsvBuckets[key] ?: return@forEach
            if (now - bucket.updatedAtMs > NMEA_GSV_BUCKET_MAX_AGE_MS) {
                nmeaGsvBuckets.remove(key)
            }
        }
        // A bucket is continued only for a later sentence of the same cycle. For example, sentence
        // 1 of 3 always starts a new bucket and 2 of 3 appends to it, but 2 of 4 arriving after 1
        // of 3 starts over and drops the old values.
        val bucket = nmeaGsvBuckets[talker]?.takeIf {
            messageNumber != 1 &&
                now - it.updatedAtMs <= NMEA_GSV_BUCKET_MAX_AGE_MS &&
                it.totalMessages == totalMessages
        } ?: NmeaGsvBucket(
            totalMessages = totalMessages,
            totalSatellites = totalSatellites,
            updatedAtMs = now,
        ).also { nmeaGsvBuckets[talker] = it }
        bucket.totalMessages = totalMessages
        bucket.totalSatellites = totalSatellites
        bucket.updatedAtMs = now
        bucket.receivedMessages.add(messageNumber)
        // C/N0 values sit in every fourth field, starting at index 7.
        var index = 7
        while (index < fields.size) {
            fields.getOrNull(index)?.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 }?.let {
                bucket.cn0Values.add(it)
            }
            index += 4
        }
        // Buckets refreshed in the last 5 s feed the snapshot.
        val activeBuckets = nmeaGsvBuckets
            .filterValues { now - it.updatedAtMs <= NMEA_GSV_BUCKET_MAX_AGE_MS }
        // Combined GN talker buckets take precedence over per-constellation ones.
        val gnBuckets = activeBuckets.filterKeys { it.startsWith("GN") }.values
        // With no combined bucket, per-constellation buckets are summed; for example, 12 and 8
        // satellites in view give a count of 20.
        val selectedBuckets = gnBuckets.ifEmpty { activeBuckets.values }
        val cn0s = selectedBuckets.flatMap { it.cn0Values }
        val top4 = cn0s.sortedDescending().take(4)
        // NMEA gives no used-in-fix, almanac or ephemeris data, so those counts are zero.
        return GnssSnapshot(
            satelliteCount = selectedBuckets.sumOf { it.totalSatellites },
            usedInFixCount = 0,
            hasAlmanacCount = 0,
            hasEphemerisCount = 0,
            cn0MeanDbHz = cn0s.average().takeIf { cn0s.isNotEmpty() },
            top4Cn0MeanDbHz = top4.average().takeIf { top4.isNotEmpty() },
            ttffMs = latestTtffMs,
            capturedAtMs = now,
        )
    }

    /**
     * True while the snapshot is at most 120,000 ms old.
     */
    private fun GnssSnapshot.isFresh(): Boolean =
        System.currentTimeMillis() - capturedAtMs <= GNSS_STATUS_MAX_AGE_MS

    private fun batterySnapshot(): BatterySnapshot? {
        // Registering a null receiver only reads the sticky battery broadcast and keeps no
        // registration.
        val intent = appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // For example, level 45 on a scale of 50 gives 90.0; a missing level or a non-positive
        // scale gives null.
        val levelPct = if (level >= 0 && scale > 0) (level * 100.0) / scale else null
        // A full battery also counts as charging.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        return BatterySnapshot(levelPct = levelPct, charging = charging)
    }

    /**
     * Returns an empty string without a connectivity service, offline without an active network,
     * and unknown for any other transport.
     */
    private fun networkType(): String {
        val connectivityManager = connectivityManager ?: return ""
        // Before API 23 the deprecated NetworkInfo type is used, because activeNetwork is
        // unavailable there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            @Suppress("DEPRECATION")
            val activeInfo = connectivityManager.activeNetworkInfo
            return when (activeInfo?.type) {
                ConnectivityManager.TYPE_WIFI -> "wifi"
                ConnectivityManager.TYPE_MOBILE -> "cellular"
                ConnectivityManager.TYPE_ETHERNET -> "ethernet"
                ConnectivityManager.TYPE_BLUETOOTH -> "bluetooth"
                null -> "offline"
                else -> "unknown"
            }
        }
        val network = connectivityManager.activeNetwork ?: return "offline"
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return "unknown"
        // Transports are checked in this order, so a network that reports both Wi-Fi and cellular
        // is reported as wifi.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "bluetooth"
            else -> "unknown"
        }
    }
}
