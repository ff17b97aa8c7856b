/*
 * Runs one location request through the platform LocationManager, using a shared listener on the
 * network provider and, in high-accuracy mode, also the GPS provider, with updates every 2
 * seconds. start() resets state, registers the providers and arms a 25-second timeout. Whichever
 * comes first, a deciding fix in the listener or the timeout, calls stopLocating() to unregister
 * the listener and cancel the timeout, then reports to the callback. In high-accuracy mode,
 * network fixes only compete for lastLocation until a GPS fix arrives. On timeout that candidate
 * is reported, or else the providers' cached last known locations.
 */
package app.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import com.syvonix.lib.applet.client.FinAppTrace

class LocationClient(
    private val context: Context,
    private val highAccuracy: Boolean,
    private val callback: LocationCallback
) {

    companion object {
        const val TAG = "LocationClient"
    }

    /**
     * Best fix seen so far, as judged by LocationUtils.isBetterLocation. It is only assigned in
     * high-accuracy mode, because the other mode returns on the first fix, so there it stays null.
     */
    private var lastLocation: Location? = null
    /**
     * GPS fix whose altitude, speed and vertical accuracy are copied into lastLocation when
     * lastLocation came from another provider.
     */
    private var gpsLocation: Location? = null

    /**
     * Null when the system service is not a LocationManager. start() checks this before anything
     * is registered, which is what the later !! uses rely on.
     */
    private val locationManager: LocationManager? by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    }

    /**
     * Handler() binds to the looper of the thread that constructs this client, so the timeout runs
     * on that thread.
     */
    private val handler = Handler()
    /**
     * Stops updates first so a late fix cannot report a second result. The !! holds because the
     * timeout is only posted after start() has checked locationManager.
     */
    private val timeoutTask = Runnable {
        stopLocating()

        if (lastLocation != null) {
            FinAppTrace.d(TAG, "定位超时，从网络定位取结果")
            callback.onSuccess(lastLocation!!)
        } else {
            FinAppTrace.d(TAG, "定位超时，从LastKnownLocation取结果")
            deliverLastKnownLocation(locationManager!!)
        }
    }

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location?) {
            FinAppTrace.d(
                TAG,
                "onLocationChanged provider:${location?.provider}, latitude:${location?.latitude}, longitude:${location?.longitude}, accuracy:${location?.accuracy}, altitude:${location?.altitude}, speed:${location?.speed}" +
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ", verticalAccuracyMeters:${location?.verticalAccuracyMeters}"
                        } else {
                            ""
                        }
            )

            if (location != null) {
                // Without high accuracy or without a GPS provider, the first fix ends locating
                if (!highAccuracy || !locationManager!!.allProviders.contains(LocationManager.GPS_PROVIDER)) {
                    FinAppTrace.d(
                        TAG,
                        if (!highAccuracy) {
                            "onLocationChanged，非高精度模式定位，定位成功，终止定位"
                        } else {
                            "onLocationChanged，高精度模式定位，设备不支持GPS定位，网络定位成功，终止定位"
                        }
                    )
                    stopLocating()
                    callback.onSuccess(location)
                    return
                }

                // With lastLocation null the first fix is always taken. A later fix replaces it
                // only if isBetterLocation says so, e.g. a more accurate network fix.
                if (highAccuracy && LocationUtils.isBetterLocation(location, lastLocation)) {
                    FinAppTrace.d(TAG, "onLocationChanged location is better")
                    lastLocation = location
                }

                // Any GPS fix ends locating, even one that was not better. The reported value is
                // lastLocation, which may still be a network fix.
                if (location.provider == LocationManager.GPS_PROVIDER) {
                    gpsLocation = location
                    FinAppTrace.d(TAG, "onLocationChanged，高精度模式定位，GPS定位成功，终止定位")
                    stopLocating()
                    // lastLocation is non-null here, because isBetterLocation returns true against
                    // null, so this GPS fix was stored if nothing came before it. A network best
                    // fix keeps its position and accuracy but takes the GPS altitude, speed and
                    // (API 26+) vertical accuracy.
                    if (lastLocation!!.provider != LocationManager.GPS_PROVIDER) {
                        if (gpsLocation!!.hasAltitude()) {
                            lastLocation!!.altitude = gpsLocation!!.altitude
                        }
                        if (gpsLocation!!.hasSpeed()) {
                            lastLocation!!.speed = gpsLocation!!.speed
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (gpsLocation!!.hasVerticalAccuracy()) {
                                lastLocation!!.verticalAccuracyMeters = gpsLocation!!.verticalAccuracyMeters
                            }
                        }
                    }
                    callback.onSuccess(lastLocation!!)
                }
            }
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String?) {
        }

        override fun onProviderDisabled(provider: String?) {
        }
    }

    /**
     * Each provider is read in its own try, so an exception from one provider still lets the
     * other's cached fix be used.
     */
    @SuppressLint("MissingPermission")
    private fun deliverLastKnownLocation(locationManager: LocationManager) {
        var networkLocation: Location? = null
        try {
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            FinAppTrace.d(TAG, "callbackLastKnownLocation networkLocation:$networkLocation")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        var gpsLocation: Location? = null
        try {
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            FinAppTrace.d(TAG, "callbackLastKnownLocation gpsLocation:$gpsLocation")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // With neither provider enabled the caller gets a tip to turn on location service.
        // Otherwise the failure carries no message.
        if (networkLocation == null && gpsLocation == null) {
            FinAppTrace.d(TAG, "callbackLastKnownLocation failure!")
            if (!isAnyProviderEnabled(locationManager)) {
                val msg = context.getString(R.string.open_location_service_tip)
                FinAppTrace.d(TAG, msg)
                callback.onFailure(msg)
            } else {
                callback.onFailure()
            }
            return
        }

        // Example: network fix 1 minute newer with accuracy 30 against GPS with 20. The accuracy
        // delta is +10 and the providers differ, so isBetterLocation is false and GPS is chosen.
        var bestLocation: Location? = null
        if (networkLocation == null) {
            bestLocation = gpsLocation
        } else {
            if (LocationUtils.isBetterLocation(networkLocation, gpsLocation)) {
                bestLocation = networkLocation
            } else {
                bestLocation = gpsLocation
            }
        }
        FinAppTrace.d(TAG, "callbackLastKnownLocation bestLocation:$bestLocation")
        callback.onSuccess(bestLocation!!)
    }


    private fun isAnyProviderEnabled(locationManager: LocationManager): Boolean {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * Shared by the listener and the timeout, so whichever ends locating first also cancels the
     * other path.
     */
    private fun stopLocating() {
        locationManager?.removeUpdates(locationListener)
        handler.removeCallbacks(timeoutTask)
    }

    /**
     * Cancels an in-progress request without reporting anything to the callback.
     */
    fun stop() {
        stopLocating()
    }

    @SuppressLint("MissingPermission")
    fun start() {
        if (locationManager == null) {
            FinAppTrace.e(TAG, "location service is null!")
            callback.onFailure("location service is null!")
            return
        }

        // Cleared so a restarted client cannot report or merge fixes from an earlier run.
        lastLocation = null
        gpsLocation = null

        // Minimum time between updates in milliseconds. The 0F distance below means updates are
        // not filtered by movement.
        val scanSpan = 2000L

        var supportedLocationCount = 0

        if (locationManager!!.allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
            locationManager!!.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                scanSpan,
                0F,
                locationListener
            )
            supportedLocationCount++
        }

        // GPS is registered only in high-accuracy mode, so otherwise only network fixes arrive.
        if (highAccuracy && locationManager!!.allProviders.contains(LocationManager.GPS_PROVIDER)) {
            locationManager!!.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                scanSpan,
                0F,
                locationListener
            )
            supportedLocationCount++
        }

        // If no provider was registered, the request fails at once and no timeout is posted.
        // Otherwise the timeout fires after 25 * 1000 = 25000 ms.
        if (supportedLocationCount != 0) {
            handler.postDelayed(timeoutTask, 25 * 1000)
        } else {
            callback.onFailure("all location providers not supported!")
        }
    }
}
