/*
 * Lets the web page start and stop location tracking. startTracking stores the route, bus and
 * conductor ids under tdcx_prefs keys and then has the activity restore tracking from them.
 * stopTracking clears the flag and stops LocationService directly.
 */
package com.eltanix.tdcx

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface

/** The page's bridge "Android": starting a route saves it in tdcx_prefs and starts LocationService. */
class WebAppInterface(private val activity: MainActivity) {

    private val prefs = activity.getSharedPreferences("tdcx_prefs", Context.MODE_PRIVATE)

    @JavascriptInterface
    fun startTracking(servicioRutaId: String, busId: String, conductorId: String) {
        prefs.edit()
            .putBoolean("tracking_active", true)
            .putString("servicio_ruta_id", servicioRutaId)
            .putString("bus_id", busId)
            .putString("conductor_id", conductorId)
            .apply()
        // This runs after apply(), which updates the in-memory preferences at once, so the
        // activity reads the new ids here.
        activity.restoreTrackingIfNeeded()
    }

    @JavascriptInterface
    fun stopTracking() {
        prefs.edit().putBoolean("tracking_active", false).apply()
        activity.stopService(Intent(activity, LocationService::class.java))
    }
}
