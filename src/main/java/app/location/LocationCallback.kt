/*
 * Receives a location request's outcome; the denial and applet-block callbacks default to doing
 * nothing.
 */
package app.location

import android.location.Location

interface LocationCallback {

    fun onSuccess(location: Location)

    fun onFailure(msg: String? = null)

    fun onDenied(deniedPermissions: Array<out String>) {
        // do nothing
    }
    fun onDisallowByApplet(){
        // do nothing
    }

}
