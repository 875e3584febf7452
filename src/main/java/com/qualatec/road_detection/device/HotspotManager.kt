/*
 * Turns the Wi-Fi hotspot on or off and finds the IPv4 address to advertise for it. Toggling and
 * state queries call hidden WifiManager methods by reflection. The last successful enable request
 * is remembered in tetheringRequested, which stands in for the real state when the hidden query
 * fails. getHotspotIp uses that state to choose a scoring mode, then tries ConnectivityManager
 * link properties and after that NetworkInterface enumeration. It takes the top-scoring address
 * from the first source whose best score is positive.
 */
package com.qualatec.road_detection.device

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.wifi.WifiManager
import android.provider.Settings
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Locale

/**
 * 热点开关与网关 IP 读取。
 */
class HotspotManager(
    private val context: Context,
) {
    /**
     * Only a successful enableHotspot sets this, and every disableHotspot call clears it, whatever
     * its result.
     */
    private var tetheringRequested = false

    fun enableHotspot(): Boolean {
        return try {
            val enabled = setWifiApEnabled(true)
            tetheringRequested = enabled
            enabled
        } catch (_: Exception) {
            false
        }
    }

    fun disableHotspot(): Boolean {
        return try {
            val disabled = setWifiApEnabled(false)
            // The flag is cleared even when the reflective call reports failure, so the
            // isHotspotEnabled fallback then reads false.
            tetheringRequested = false
            disabled
        } catch (_: Exception) {
            false
        }
    }

    fun isHotspotEnabled(): Boolean {
        return try {
            val wifiManager =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val method = wifiManager.javaClass.getMethod("isWifiApEnabled")
            val enabled = method.invoke(wifiManager) as? Boolean
            // A non-Boolean result, or any exception below, falls back to the last requested
            // state.
            enabled ?: tetheringRequested
        } catch (_: Exception) {
            tetheringRequested
        }
    }

    /**
     * 热点已开启（或状态未知时已请求开启）但找不到 IP 时，返回设备默认热点网关。
     */
    fun getHotspotIp(): String? {
        // When the hotspot counts as enabled, scoring favours AP-style interfaces. Otherwise it
        // favours Wi-Fi client and mobile-data interfaces.
        val allowPrivateCandidates = isHotspotEnabled()
        resolveIpViaConnectivity(allowPrivateCandidates)?.let { return it }
        resolveIpViaNetworkInterfaces(allowPrivateCandidates)?.let { return it }
        if (allowPrivateCandidates) {
            return DEFAULT_HOTSPOT_GATEWAY
        }
        return null
    }

    fun openHotspotSettings() {
        val intent =
            Intent(Settings.ACTION_SETTINGS).apply {
                // Needed because context may not be an Activity, and starting an activity from a
                // non-Activity context requires a new task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        try {
            context.startActivity(intent)
        } catch (_: Exception) {
            // Falls back to wireless settings if general settings cannot be launched. A second
            // failure is swallowed.
            try {
                val wirelessIntent =
                    Intent(Settings.ACTION_WIRELESS_SETTINGS).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                context.startActivity(wirelessIntent)
            } catch (_: Exception) {
                // ignore
            }
        }
    }

    @Suppress("PrivateApi", "SwallowedException")
    private fun setWifiApEnabled(enabled: Boolean): Boolean {
        return try {
            val wifiManager =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiConfigurationClass = Class.forName("android.net.wifi.WifiConfiguration")
            val setMethod =
                wifiManager.javaClass.getMethod(
                    "setWifiApEnabled",
                    wifiConfigurationClass,
                    java.lang.Boolean.TYPE,
                )
            // Passes a null WifiConfiguration. A non-Boolean return or any exception counts as
            // failure.
            setMethod.invoke(wifiManager, null, enabled) as? Boolean ?: false
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 利用 ConnectivityManager 的 [android.net.LinkProperties] 读取 LinkAddress，
     * 不依赖 [NetworkInterface.getInetAddresses]。
     */
    @Suppress("TooGenericExceptionCaught")
    private fun resolveIpViaConnectivity(allowPrivateCandidates: Boolean): String? {
        return try {
            val connectivityManager =
                context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork
            var bestIp: String? = null
            var bestScore = Int.MIN_VALUE

            // Every network with link properties and an interface name is scanned, not only the
            // active one. The strict > comparison keeps the first address on ties.
            for (network in connectivityManager.allNetworks) {
                val linkProperties = connectivityManager.getLinkProperties(network) ?: continue
                val interfaceName = linkProperties.interfaceName ?: continue
                for (linkAddress in linkProperties.linkAddresses) {
                    val ip = linkAddressToIpv4(linkAddress) ?: continue
                    var score = scoreIpCandidate(interfaceName, ip, allowPrivateCandidates)
                    if (network == activeNetwork) {
                        // The active network gets 30 points on top of its interface and address
                        // score.
                        score += 30
                    }
                    if (score > bestScore) {
                        bestScore = score
                        bestIp = ip
                    }
                }
            }

            // A best score of zero or below counts as no match, so getHotspotIp moves on to the
            // next source.
            if (bestIp != null && bestScore > 0) bestIp else null
        } catch (_: Exception) {
            null
        }
    }

    @Suppress("SwallowedException", "TooGenericExceptionCaught")
    private fun resolveIpViaNetworkInterfaces(allowPrivateCandidates: Boolean): String? {
        return try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
            var bestIp: String? = null
            var bestScore = Int.MIN_VALUE

            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                // Down and loopback interfaces are skipped, and so are loopback and non-IPv4
                // addresses below.
                if (!networkInterface.isUp || networkInterface.isLoopback) {
                    continue
                }
                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (address.isLoopbackAddress || address !is Inet4Address) {
                        continue
                    }
                    val ip = address.hostAddress ?: continue
                    val score = scoreIpCandidate(networkInterface.name, ip, allowPrivateCandidates)
                    if (score > bestScore) {
                        bestScore = score
                        bestIp = ip
                    }
                }
            }

            if (bestIp != null && bestScore > 0) bestIp else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Only non-loopback IPv4 addresses pass. Anything else returns null so the caller skips it.
     */
    private fun linkAddressToIpv4(linkAddress: LinkAddress): String? {
        val inetAddress = linkAddress.address
        if (inetAddress.isLoopbackAddress || inetAddress !is Inet4Address) {
            return null
        }
        return inetAddress.hostAddress
    }

    private fun scoreIpCandidate(
        interfaceName: String,
        ip: String,
        allowPrivateCandidates: Boolean,
    ): Int {
        val name = interfaceName.lowercase(Locale.ROOT)
        if (allowPrivateCandidates) {
            var score = 0
            if (isApInterfaceName(name)) {
                score += 100
            }
            if (isKnownHotspotGateway(ip)) {
                return score + 80
            }
            if (ip.isBlank()) {
                score += 40
            } else if (looksLikeWifiClientIp(ip)) {
                score -= 60
            }
            return score
        }

        var score = 0
        // wlan names that isApInterfaceName matches, such as wlan0, get no bonus here.
        if (name.startsWith("wlan") && !isApInterfaceName(name)) {
            score += 80
        }
        if (looksLikeWifiClientIp(ip)) {
            score += 60
        }
        if (name.contains("rmnet") || name.contains("ccmni")) {
            score += 20
        }
        if (ip.isBlank()) {
            score -= 20
        }
        return score
    }

    private fun isApInterfaceName(name: String): Boolean {
        // These are plain substring tests on the lowercased name, so any name containing "ap",
        // such as "ap0" or "softap0", counts.
        return name.contains("ap") ||
            name.contains("softap") ||
            name.contains("wlan0") ||
            name.contains("wlan1") ||
            name.contains("wlan2") ||
            name.contains("swlan") ||
            name.contains("rndis")
    }

    private fun isKnownHotspotGateway(ip: String): Boolean {
        if (ip.isBlank()) return false
        return ip.startsWith("192.168.43.") ||
            ip.startsWith("192.168.137.") ||
            ip.startsWith("192.168.129.") ||
            ip.startsWith("192.168.49.") ||
            ip.startsWith("192.168.0.") ||
            ip.startsWith("10.")
    }

    /**
     * Checks only textual prefixes of the dotted address.
     */
    private fun looksLikeWifiClientIp(ip: String): Boolean {
        if (ip.isBlank()) return false
        return ip.startsWith("192.168.") ||
            ip.startsWith("10.") ||
            ip.startsWith("172.")
    }

    companion object {
        /**
         * getHotspotIp returns this when the hotspot counts as enabled but no address scores above
         * zero.
         */
        const val DEFAULT_HOTSPOT_GATEWAY = "192.168.43.1"
    }
}
