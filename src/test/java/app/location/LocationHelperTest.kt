/*
 * Drives LocationHelper under Robolectric against a shadowed LocationManager, with both location
 * permissions granted up front. The callback records each outcome in results as the Location,
 * "fail <msg>" or "denied", so each test checks exactly one report. Fixes are simulated first,
 * then the main looper is idled so posted callbacks and timeouts run.
 */
package app.location

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.syvonix.lib.applet.api.ApiTestContainer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Locating for the running applet: permissions asked from its container, fixes from the device's providers. */
@RunWith(RobolectricTestRunner::class)
class LocationHelperTest {

    private val app = RuntimeEnvironment.getApplication()
    private val c = ApiTestContainer(app)
    private val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private val results = mutableListOf<Any>()
    private val callback = object : LocationCallback {
        override fun onSuccess(location: Location) { results += location }
        override fun onFailure(msg: String?) { results += "fail $msg" }
        override fun onDenied(deniedPermissions: Array<out String>) { results += "denied" }
    }

    /**
     * Same coordinates every time; only provider, accuracy and altitude vary per test.
     */
    private fun fix(provider: String, accuracy: Float, altitude: Double? = null) = Location(provider).apply {
        latitude = 31.2; longitude = 121.5; this.accuracy = accuracy; time = System.currentTimeMillis()
        altitude?.let { this.altitude = it }
    }

    /**
     * Runs for each test, since JUnit makes a new instance per test method, before any helper asks
     * for permission.
     */
    init {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @Test
    fun highAccuracyWaitsForGpsAndKeepsTheBetterNetworkFixWithGpsAltitude() {
        LocationHelper(c.activity).requestLocation(true, callback)
        manager.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 10f))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, results.size)
        manager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 50f, altitude = 12.0))
        shadowOf(Looper.getMainLooper()).idle()
        val got = results.single() as Location
        assertEquals(LocationManager.NETWORK_PROVIDER to 12.0, got.provider to got.altitude)
        assertEquals(0, manager.getLocationRequests(LocationManager.GPS_PROVIDER).size)
    }

    @Test
    fun withoutAFixTheTimeoutReportsTheLastKnownLocation() {
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 5f))
        LocationHelper(c.activity).requestLocation(false, callback)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26))
        assertEquals(LocationManager.GPS_PROVIDER, (results.single() as Location).provider)
    }

    @Test
    fun providersOffAndNoLastFixAskTheUserToTurnLocationOn() {
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        LocationHelper(c.activity).requestLocation(false, callback)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26))
        assertEquals("fail " + app.getString(R.string.open_location_service_tip), results.single())
    }
}
