/*
 * Tracks the device's network through ConnectivityManager callbacks and turns each distinct change
 * into a numbered AndroidNetworkGenerationEvent passed to onEvent. The available, capabilities and
 * link-property callbacks and the initial snapshot all go through emit. emit builds a signature
 * string and drops the change when it equals the last one; onLost builds its own event. The
 * generation counter, tracked network key and last signature are shared state under lock, reset by
 * start. Each event is also logged and handed to recordDiagnostic, which records it and measures
 * outages between unavailable and available events.
 */
package com.mellenor.realtimeptt

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.SystemClock
import android.util.Log
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class AndroidNetworkMonitor(
    context: Context,
    private val deviceDiagnostics: DeviceDiagnosticsRecorder? = null,
    private val onEvent: (AndroidNetworkGenerationEvent) -> Unit,
) {
    /**
     * Taken from the application context; the constructor's context itself is not stored.
     */
    private val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Guards every mutable field below, since start and the callbacks may run on different
     * threads.
     */
    private val lock = Any()
    private var started = false
    /**
     * Bumped once per emitted event, so the first event after each start carries generation 1.
     */
    private var generation = 0L
    /**
     * String form of the network in the last emitted event; blank after a loss, or when the last
     * event had no network.
     */
    private var currentNetworkKey = ""
    /**
     * Joined description of the last emitted state; emit suppresses a change whose signature
     * matches it.
     */
    private var lastSignature = ""
    /**
     * elapsedRealtime of the first unavailable event in the current outage; 0 means no outage is
     * open.
     */
    private var unavailableSinceElapsedMs = 0L

    /**
     * The same instance is registered in start and unregistered in stop, so it must not be
     * replaced.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            emitFromCallback(reason = "available", network = network)
        }

        override fun onLost(network: Network) {
            synchronized(lock) {
                val key = network.toString()
                // Ignore losses of networks other than the one currently tracked.
                if (currentNetworkKey.isNotBlank() && currentNetworkKey != key) return
                // No signature check here: once currentNetworkKey is blank, a further loss of any
                // network emits another event.
                generation += 1
                currentNetworkKey = ""
                // This form has no '|' separators, so it never equals a signature built by emit,
                // and the next emit after a loss always produces an event.
                lastSignature = "lost:$key"
                // The event is built and returned inside the lock; the also block runs after the
                // lock is released, so diagnostics and onEvent are called without holding it.
                AndroidNetworkGenerationEvent(
                    generation = generation,
                    available = false,
                    reason = "lost",
                    networkKey = key,
                    transports = "",
                    hasInternet = false,
                    validated = false,
                    captivePortal = false,
                    elapsedRealtimeMs = SystemClock.elapsedRealtime(),
                )
            }.also { event ->
                Log.i("AndroidNetworkMonitor", "network generation=$event")
                // With available false, recordDiagnostic opens the outage timer and marks a
                // network_lost anomaly.
                recordDiagnostic(event)
                onEvent(event)
            }
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            emitFromCallback(
                reason = "capabilities",
                network = network,
                capabilities = networkCapabilities,
            )
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            emitFromCallback(
                reason = "link_properties",
                network = network,
                linkProperties = linkProperties,
            )
        }
    }

    /**
     * Resets state under the lock, registers the callback outside it, then emits a snapshot so the
     * consumer receives a first generation before any callback fires.
     */
    fun start() {
        synchronized(lock) {
            if (started) return
            started = true
            generation = 0L
            currentNetworkKey = ""
            lastSignature = ""
            // An outage open at the last stop is not counted on into this run.
            unavailableSinceElapsedMs = 0L
        }
        // A registration failure is only logged; started stays true, so the initial snapshot is
        // still emitted.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API N on, the default network is followed; older releases get callbacks for
                // every network with INTERNET, each feeding the same signature.
                connectivityManager.registerDefaultNetworkCallback(callback)
            } else {
                val request = NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
                connectivityManager.registerNetworkCallback(request, callback)
            }
        }.onFailure { error ->
            Log.w("AndroidNetworkMonitor", "register network callback failed: ${error.message}")
        }
        emitSnapshot(reason = "initial")
    }

    /**
     * started is cleared before unregistering, so emit drops callbacks that arrive meanwhile; the
     * other state is kept until the next start.
     */
    fun stop() {
        synchronized(lock) {
            if (!started) return
            started = false
        }
        runCatching {
            connectivityManager.unregisterNetworkCallback(callback)
        }.onFailure { error ->
            Log.w("AndroidNetworkMonitor", "unregisterNetworkCallback failed: ${error.message}")
        }
    }

    private fun emitSnapshot(reason: String) {
        // Below M, the first entry of allNetworks is taken as the current network. A null network
        // yields an empty key and null capabilities.
        val network = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.activeNetwork
        } else {
            @Suppress("DEPRECATION")
            connectivityManager.allNetworks.firstOrNull()
        }
        emit(
            reason = reason,
            network = network,
            capabilities = network?.let(connectivityManager::getNetworkCapabilities),
            linkProperties = network?.let(connectivityManager::getLinkProperties),
        )
    }

    /**
     * The defaults are evaluated at call time, so onAvailable queries both capabilities and link
     * properties, while onCapabilitiesChanged queries only link properties.
     */
    private fun emitFromCallback(
        reason: String,
        network: Network,
        capabilities: NetworkCapabilities? = connectivityManager.getNetworkCapabilities(network),
        linkProperties: LinkProperties? = connectivityManager.getLinkProperties(network),
    ) {
        emit(
            reason = reason,
            network = network,
            capabilities = capabilities,
            linkProperties = linkProperties,
        )
    }

    private fun emit(
        reason: String,
        network: Network?,
        capabilities: NetworkCapabilities?,
        linkProperties: LinkProperties?,
    ) {
        // Null capabilities make hasInternet, validated and captivePortal all false.
        val hasInternet = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        val validated = capabilities?.hasValidatedCapability() == true
        val captivePortal = capabilities?.hasCaptivePortalCapability() == true
        // Availability comes from deviceNetworkAvailableForPresentation, given only network
        // presence and the internet capability.
        val available = deviceNetworkAvailableForPresentation(
            defaultNetworkPresent = network != null,
            hasInternetCapability = hasInternet,
        )
        val key = network?.toString().orEmpty()
        val transports = capabilities?.transportSummary().orEmpty()
        // Example: network 100 on Wi-Fi gives
        // "100|true|wifi|internet=true,validated=true,…|wlan0;…". Validated and captive-portal
        // flags affect deduplication through capabilitySignature.
        val signature = listOf(
            key.ifBlank { "none" },
            available.toString(),
            transports,
            capabilities?.capabilitySignature().orEmpty(),
            linkProperties?.linkSignature().orEmpty(),
        ).joinToString("|")

        // The duplicate check, generation bump and field updates happen under the lock together,
        // so two threads cannot both emit the same change.
        val event = synchronized(lock) {
            // The initial snapshot is emitted even if the monitor is not started.
            if (!started && reason != "initial") return
            // A callback that repeats unchanged values produces no event and does not advance the
            // generation.
            if (signature == lastSignature) return
            generation += 1
            // An unavailable event with a network present still records that network's key.
            currentNetworkKey = key
            lastSignature = signature
            AndroidNetworkGenerationEvent(
                generation = generation,
                available = available,
                reason = reason,
                networkKey = key,
                transports = transports,
                hasInternet = hasInternet,
                validated = validated,
                captivePortal = captivePortal,
                elapsedRealtimeMs = SystemClock.elapsedRealtime(),
            )
        }
        Log.i("AndroidNetworkMonitor", "network generation=$event")
        recordDiagnostic(event)
        onEvent(event)
    }

    /**
     * unavailableSinceElapsedMs is read and written here under the lock, as the initial snapshot
     * and the callbacks run on different threads.
     */
    private fun recordDiagnostic(event: AndroidNetworkGenerationEvent) {
        // Every event is recorded, with severity warn when unavailable.
        deviceDiagnostics?.recordOperational(
            eventType = if (event.available) "network.available" else "network.lost",
            severity = if (event.available) "info" else "warn",
            payload = buildJsonObject {
                put("generation", event.generation)
                put("reason", event.reason)
                put("network_key", event.networkKey)
                put("transports", event.transports)
                put("has_internet", event.hasInternet)
                put("validated", event.validated)
                put("captive_portal", event.captivePortal)
                put("elapsed_realtime_ms", event.elapsedRealtimeMs)
            },
        )
        if (!event.available) {
            synchronized(lock) {
                // Only the first unavailable event sets the start, so an outage with several
                // losses is timed from the earliest one.
                if (unavailableSinceElapsedMs <= 0L) {
                    unavailableSinceElapsedMs = event.elapsedRealtimeMs
                }
            }
            // An anomaly is marked on each unavailable event, not only the first of an outage.
            deviceDiagnostics?.markLocalAnomaly(
                reason = "network_lost",
                payload = buildJsonObject {
                    put("generation", event.generation)
                    put("reason", event.reason)
                    put("network_key", event.networkKey)
                    put("transports", event.transports)
                    put("validated", event.validated)
                },
            )
            return
        }
        // Read and reset happen in one locked step, so two available events cannot both report the
        // same outage. Example: lost at 50_000 and available at 62_500 gives 12_500.
        val outageMs = synchronized(lock) {
            if (unavailableSinceElapsedMs > 0L) {
                event.elapsedRealtimeMs - unavailableSinceElapsedMs
            } else {
                // An available event with no open outage, such as the initial snapshot, gives 0
                // and marks no gap.
                0L
            }.also { unavailableSinceElapsedMs = 0L }
        }
        // With a 10_000 threshold, an outage of 12_500 marks network_recovered_after_gap; one of
        // 8_000 does not.
        if (outageMs >= NETWORK_OUTAGE_AUTO_DIAGNOSTIC_MS) {
            deviceDiagnostics?.markLocalAnomaly(
                reason = "network_recovered_after_gap",
                payload = buildJsonObject {
                    put("generation", event.generation)
                    put("outage_ms", outageMs)
                    put("network_key", event.networkKey)
                    put("transports", event.transports)
                    put("validated", event.validated)
                    put("captive_portal", event.captivePortal)
                },
            )
        }
        if (event.available) {
            // A flush is requested on each available event, whether or not an outage was measured.
            deviceDiagnostics?.flushAsync(reason = "network_available")
        }
    }

    companion object {
        /**
         * Milliseconds of elapsedRealtime; a recovery after an outage at least this long is marked
         * as an anomaly.
         */
        private const val NETWORK_OUTAGE_AUTO_DIAGNOSTIC_MS = 10_000L
    }
}

/**
 * Below API M this returns false, so events there report validated as false.
 */
private fun NetworkCapabilities.hasValidatedCapability(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
        hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

/**
 * Below API M this returns false, so events there report captivePortal as false.
 */
private fun NetworkCapabilities.hasCaptivePortalCapability(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
        hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)

/**
 * Each listed flag enters the signature, so a change in any of them produces a new generation;
 * which flags appear depends on the API level.
 */
private fun NetworkCapabilities.capabilitySignature(): String =
    buildList {
        add("internet=${hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)}")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            add("validated=${hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}")
            add("captive_portal=${hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)}")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            add("not_suspended=${hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)}")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            add("not_congested=${hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED)}")
        }
        add("not_vpn=${hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)}")
    }.joinToString(",")

private fun LinkProperties.linkSignature(): String {
    // Addresses, DNS servers and routes are sorted, so the same set reported in another order
    // keeps the signature unchanged.
    val addresses = linkAddresses
        .map { address -> address.toString() }
        .sorted()
        .joinToString(",")
    val dns = dnsServers
        .map { dns -> dns.hostAddress.orEmpty() }
        .sorted()
        .joinToString(",")
    val routes = routes.map { route -> route.toString() }.sorted().joinToString(",")
    // Below API Q, the fixed text "unsupported" stands in for the MTU.
    val mtu = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        mtu.toString()
    } else {
        "unsupported"
    }
    return listOf(
        interfaceName.orEmpty(),
        addresses,
        dns,
        routes,
        domains.orEmpty(),
        mtu,
    ).joinToString(";")
}

/**
 * Lists matched transports in a fixed order; for example, a VPN over Wi-Fi gives "wifi,vpn".
 */
private fun NetworkCapabilities.transportSummary(): String {
    val transports = buildList {
        if (hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("wifi")
        if (hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("cellular")
        if (hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("vpn")
        if (hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("ethernet")
        if (hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) add("bluetooth")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
        ) {
            add("wifi_aware")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 &&
            hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)
        ) {
            add("lowpan")
        }
    }
    // Capabilities with none of these transports give "unknown", while emit reports "" when
    // capabilities are null.
    return transports.joinToString(",").ifBlank { "unknown" }
}
