/*
 * Logs network availability, capability changes, loss and unavailability reported by
 * ConnectivityManager; it holds no state and changes nothing else.
 */
package com.mellenor.realtimeptt

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log

/**
 * Uses the runtime service's tag so these entries appear alongside that service's logs.
 */
private const val TAG = "PTTRuntimeService"

class NetworkKeepaliveCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        Log.i(TAG, "Active network keepalive available network=$network")
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        Log.i(TAG, "Active network keepalive capabilities network=$network capabilities=$networkCapabilities")
    }

    override fun onLost(network: Network) {
        Log.w(TAG, "Active network keepalive lost network=$network")
    }

    override fun onUnavailable() {
        Log.w(TAG, "Active network keepalive unavailable")
    }
}
