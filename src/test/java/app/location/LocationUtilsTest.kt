package app.location

import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationUtilsTest {

    private fun fix(provider: String, time: Long, accuracy: Float) =
        Location(provider).apply { this.time = time; this.accuracy = accuracy }

    @Test
    fun newerFixWinsOnlyWhenNotMuchLessAccurateOrSameProvider() {
        // Times are in ms. The reference is GPS at 100 s with 10 m accuracy.
        val gps = fix(LocationManager.GPS_PROVIDER, 100_000, 10f)
        // Any fix beats having none.
        assertTrue(LocationUtils.isBetterLocation(gps, null))
        // much newer wins whatever its accuracy; much older loses
        assertTrue(LocationUtils.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, 300_000, 900f), gps))
        // 130 s older, so it loses despite 1 m accuracy.
        assertFalse(LocationUtils.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, -30_000, 1f), gps))
        // a little newer and 100 m less accurate: only from the same provider
        assertTrue(LocationUtils.isBetterLocation(fix(LocationManager.GPS_PROVIDER, 101_000, 110f), gps))
        // 1 s newer with 100 m worse accuracy loses when it comes from another provider.
        assertFalse(LocationUtils.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, 101_000, 110f), gps))
        // older but more accurate wins
        assertTrue(LocationUtils.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, 99_000, 5f), gps))
    }
}
