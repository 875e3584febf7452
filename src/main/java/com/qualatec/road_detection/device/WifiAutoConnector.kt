/*
 * Finds the IPv4 gateway of the WiFi network the device has already joined, for use as the peer
 * host address, and reports whether any WiFi network is up. getWifiGatewayIp first walks the
 * ConnectivityManager networks and their routes. Only when that gives nothing does it read the
 * older WifiManager DHCP info. Each lookup catches its own exceptions and returns null, and no
 * state is kept besides the context.
 */
package com.qualatec.road_detection.device

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.util.Log
import java.net.Inet4Address
import java.util.Locale

/**
 * 根据 WiFi **网关（路由）** 获取对端主机 IP。
 *
 * **不**在本类里连接 SSID、**不**输入密码；网关由本机当前已连接的 WiFi 提供。
 */
class WifiAutoConnector(private val context: Context) {

    companion object {
        private const val TAG = "PeerTCP"
    }

    @Suppress("DEPRECATION") // WifiManager.dhcpInfo 已弃用；Connectivity 路由优先，DHCP 兜底
    fun getWifiGatewayIp(): String? {
        // A non-null route result wins; the DHCP path runs only when no WiFi route had a usable
        // gateway or the route lookup threw.
        resolveWifiGatewayViaConnectivity()?.let { return it }
        return resolveWifiGatewayViaDhcp()
    }

    private fun resolveWifiGatewayViaConnectivity(): String? {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var fallbackFromNonDefault: String? = null
            for (network in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(network) ?: continue
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue
                val lp = cm.getLinkProperties(network) ?: continue
                for (route in lp.routes) {
                    val gw = route.gateway ?: continue
                    // Routes without a gateway, such as on-link subnet routes, are skipped, as are
                    // IPv6 and loopback gateways, so only an IPv4 host address can come out.
                    if (gw.isLoopbackAddress || gw !is Inet4Address) continue
                    val hostAddr = (gw as Inet4Address).hostAddress ?: continue
                    // A default-route gateway returns at once; otherwise the first non-default
                    // gateway seen across all WiFi networks is kept as the answer.
                    if (route.isDefaultRoute) {
                        Log.d(TAG, "WiFi default gateway=${hostAddr}")
                        return hostAddr
                    }
                    if (fallbackFromNonDefault == null) fallbackFromNonDefault = hostAddr
                }
            }
            if (fallbackFromNonDefault != null) {
                Log.d(TAG, "WiFi gateway (non-default route)=${fallbackFromNonDefault}")
            }
            fallbackFromNonDefault
        } catch (e: Exception) {
            Log.w(TAG, "resolveWifiGatewayViaConnectivity failed", e)
            null
        }
    }

    @Suppress("DEPRECATION")
    private fun resolveWifiGatewayViaDhcp(): String? {
        return try {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val dhcp = wm.dhcpInfo ?: return null
            val g = dhcp.gateway
            if (g == 0) return null
            // DhcpInfo packs the first octet in the low byte, so g = 0x0101A8C0 prints as
            // 192.168.1.1.
            String.format(
                Locale.US,
                "%d.%d.%d.%d",
                g and 0xFF,
                g shr 8 and 0xFF,
                g shr 16 and 0xFF,
                g shr 24 and 0xFF,
            )
                .also { Log.d(TAG, "WiFi gateway via DHCP=$it") }
        } catch (e: Exception) {
            Log.w(TAG, "resolveWifiGatewayViaDhcp failed", e)
            null
        }
    }

    fun release() {
        // no-op
    }

    /** 是否已连接 WiFi（不校验 SSID）。 */
    fun isAnyWifiConnected(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        for (network in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            // Any network with WiFi transport counts, whether or not it carries a default route.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                Log.d(TAG, "WiFi connected (any SSID)")
                return true
            }
        }
        Log.d(TAG, "No active WiFi network")
        return false
    }
}
