package app.location

import android.location.Location

object LocationUtils {

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     * @return true if the new Location is better, based on recency and accuracy.
     */
    fun isBetterLocation(location: Location, currentBestLocation: Location?): Boolean {
        // Any fix beats having none.
        if (currentBestLocation == null) {
            return true
        }

        val timeDelta = location.time - currentBestLocation.time
        // Two minutes is 120000 ms; a fix that much newer wins regardless of accuracy, and one
        // that much older always loses.
        val isSignificantlyNewer = timeDelta > 1000 * 60 * 2
        val isSignificantlyOlder = timeDelta < -1000 * 60 * 2
        val isNewer = timeDelta > 0

        when {
            isSignificantlyNewer -> return true
            isSignificantlyOlder -> return false
        }

        // Accuracy is a radius in meters, so a positive delta means worse. Truncation makes
        // differences under 1 m count as equal, for example 10.6 - 10.2 gives 0.
        val accuracyDelta = (location.accuracy - currentBestLocation.accuracy).toInt()
        val isLessAccurate = accuracyDelta > 0
        val isMoreAccurate = accuracyDelta < 0
        val isSignificantlyLessAccurate = accuracyDelta > 200

        val isFromSameProvider = isSameProvider(location.provider, currentBestLocation.provider)

        return when {
            isMoreAccurate -> true
            isNewer && !isLessAccurate -> true
            // A newer fix up to 200 m less accurate is accepted only from the same provider.
            isNewer && !isSignificantlyLessAccurate && isFromSameProvider -> true
            else -> false
        }
    }

    /** Checks whether two providers are the same  */
    private fun isSameProvider(provider1: String?, provider2: String?): Boolean =
        if (provider1 == null) provider2 == null else provider1 == provider2

}
