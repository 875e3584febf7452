/*
 * Reports whether the active network is Wi-Fi with working internet and logs each result. No
 * active network, missing capabilities or any exception all give false.
 */
package com.qualatec.road_detection.device

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log

class NetworkStateReader(
    private val context: Context,
) {
    fun isWifiInternetAvailable(): Boolean =
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork
            if (network == null) {
                Log.d(TAG, "no active network")
                false
            } else {
                val caps = cm.getNetworkCapabilities(network)
                // VALIDATED means the system's connectivity check passed, so a Wi-Fi link that is
                // connected but has no working internet reports false.
                val inet =
                    caps != null &&
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                Log.d(TAG, "isWifiInternetAvailable=$inet")
                inet
            }
        } catch (e: Exception) {
            Log.w(TAG, "isWifiInternetAvailable failed", e)
            false
        }

    companion object {
        private const val TAG = "NetworkState"
    }
}
