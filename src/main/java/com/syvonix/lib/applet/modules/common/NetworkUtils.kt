/*
 * Reads the device's network state for the applet APIs: a local IPv4 address from the network
 * interfaces, and the kind of the active connection from ConnectivityManager's capabilities, which
 * isWifiConnected reuses.
 */
package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkUtils {

    /** The first IPv4 address of an interface that is up and not loopback. */
    @JvmStatic
    fun getIpAddress(): String? = try {
        // A device with no interfaces gives an empty list and so null; IPv6 addresses are passed
        // over.
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }
            ?.hostAddress
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /** "wifi", "cellular", "ethernet", "none", or null when it cannot be told. */
    @JvmStatic
    fun getNetworkType(context: Context): String? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        // No active network, or one without capabilities, counts as "none"; a connection over any
        // other transport gives null instead.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> null
        }
    }

    @JvmStatic
    fun isWifiConnected(context: Context): Boolean = getNetworkType(context) == "wifi"
}
