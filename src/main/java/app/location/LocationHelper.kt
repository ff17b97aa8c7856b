/*
 * Asks for fine and coarse location permissions, then starts a LocationClient and relays its
 * outcome to the caller's callback. Running clients are kept in locationClients. The wrapper
 * callback drops a client once it reports success or failure, and stopAll() stops and forgets any
 * still running.
 */
package app.location

import android.Manifest
import android.app.Activity
import android.location.Location
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.permission.askForPermissions

class LocationHelper(private val activity: Activity) {

    private val locationClients by lazy { mutableListOf<LocationClient>() }

    private fun startClient(activity: Activity, highAccuracy: Boolean, callback: LocationCallback) {
        // Declared before assignment so the wrapper callback can remove the client it belongs to.
        // It is assigned before start(), so even a failure reported synchronously from start()
        // removes the right entry.
        var locationClient: LocationClient? = null
        locationClient = LocationClient(activity, highAccuracy, object : LocationCallback {

            override fun onDisallowByApplet() {
                super.onDisallowByApplet()
            }

            override fun onFailure(msg: String?) {
                locationClients.remove(locationClient)
                callback.onFailure(msg)
            }

            override fun onSuccess(location: Location) {
                locationClients.remove(locationClient)
                callback.onSuccess(location)
            }

            override fun onDenied(deniedPermissions: Array<out String>) {
                super.onDenied(deniedPermissions)
            }
        })
        locationClients.add(locationClient)
        locationClient.start()
    }

    fun stopAll() {
        locationClients.forEach {
            it.stop()
        }
        locationClients.clear()
    }

    /**
     * A client is started only on the granted branch. Denial passes on the denied permissions, and
     * an applet block is relayed with no client created.
     */
    fun requestLocation(highAccuracy: Boolean, callback: LocationCallback) {
        activity.askForPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ).onGranted {
            startClient(activity, highAccuracy, callback)
        }.onDenied {
            FinAppTrace.d("LocationHelper", "定位失败，未授予定位权限!")
            callback.onDenied(it)
        }.onDisallowByApplet {
            FinAppTrace.d("LocationHelper", "定位失败，SDK被禁止了主动发起运行时权限申请!")
            callback.onDisallowByApplet()
        }.go()
    }

}
