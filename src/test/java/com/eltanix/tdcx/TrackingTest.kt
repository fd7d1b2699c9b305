/*
 * Tests the tracking path end to end. The page's Android bridge stores the route and starts or
 * stops LocationService. The service sends each GPS fix as a form POST to a MockWebServer whose
 * URL is passed in the tdcx.endpoint system property. Fixes are injected through the shadow
 * LocationManager, which the fused-location stub listens to. The main looper is then advanced so
 * the fixes are delivered.
 */
package com.eltanix.tdcx

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.webkit.CookieManager
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @After
    fun stopServer() = server.shutdown()

    private fun routeIntent(routeId: String) = Intent(app, LocationService::class.java)
        .putExtra("servicio_ruta_id", routeId).putExtra("bus_id", "B1").putExtra("conductor_id", "C1")

    /**
     * Builds a GPS fix whose accuracy, altitude, bearing and speed are fixed so they can be
     * checked in the POST body, with current timestamps.
     */
    private fun feedFix(lat: Double, lng: Double) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 3f; altitude = 2600.0; bearing = 90f; speed = 8f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // Advancing the main looper nine seconds lets the fix reach the callback, and any work it
        // posts runs before the server is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
    }

    @Test
    fun pageBridgeStartsAndStopsTracking() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The bridge is read back under the name the page uses, so the test calls the instance the
        // activity registered.
        val bridge = shadowOf(webViewOf(activity)).getJavascriptInterface("Android") as WebAppInterface
        bridge.startTracking("R7", "B1", "C1")
        val prefs = app.getSharedPreferences("tdcx_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("tracking_active", false))
        assertEquals(listOf("R7", "B1", "C1"), listOf("servicio_ruta_id", "bus_id", "conductor_id").map { prefs.getString(it, null) })
        assertTrackingStarted("R7", "B1", "C1")

        bridge.stopTracking()
        assertFalse(prefs.getBoolean("tracking_active", true))
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun serviceSendsEachFixUntilDestroyed() {
        // Three responses are queued for two expected posts, so a stray third post would still be
        // answered and then caught by the null checks.
        repeat(3) { server.enqueue(MockResponse().setBody("ok")) }
        server.start()
        System.setProperty("tdcx.endpoint", server.url("/conductor/registrar_gps.php").toString())
        CookieManager.getInstance().setCookie("https://app.example", "PHPSESSID=abc")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.FOREGROUND_SERVICE_LOCATION)
        val controller = Robolectric.buildService(LocationService::class.java, routeIntent("R7")).create()
        // The service gets two start commands, yet two fixes must give exactly two posts, so a
        // repeated start must not double the updates.
        controller.startCommand(0, 1).startCommand(0, 2)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("GPS_CHANNEL", notification.channelId)

        for ((lat, lng) in listOf("4.6" to "-74.08", "4.7" to "-74.09")) {
            feedFix(lat.toDouble(), lng.toDouble())
            val post = server.takeRequest(5, TimeUnit.SECONDS)!!
            assertEquals("POST", post.method)
            assertEquals("PHPSESSID=abc", post.getHeader("Cookie"))
            // For the first fix the body is
            // servicio_ruta_id=R7&lat=4.6&lng=-74.08&accuracy=3.0&altitude=2600.0&heading=90.0&speed=8.0,
            // with bearing sent as heading.
            assertEquals("servicio_ruta_id=R7&lat=$lat&lng=$lng&accuracy=3.0&altitude=2600.0&heading=90.0&speed=8.0", post.body.readUtf8())
        }
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))

        // After destroy, a new fix must produce no request, so location updates end with the
        // service.
        controller.destroy()
        feedFix(4.8, -74.1)
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun serviceStopsWithoutRouteOrPermissions() {
        fun assertStopsWithoutForeground(intent: Intent) {
            val service = Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1).get()
            assertTrue(shadowOf(service).isStoppedBySelf)
            assertNull(shadowOf(service).lastForegroundNotification)
        }
        // Three cases must stop the service before it goes foreground: an empty route id, a route
        // with no location permission, and coarse location with the foreground-service location
        // permission denied.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.FOREGROUND_SERVICE_LOCATION)
        assertStopsWithoutForeground(routeIntent(""))
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertStopsWithoutForeground(routeIntent("R7"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app).denyPermissions(Manifest.permission.FOREGROUND_SERVICE_LOCATION)
        assertStopsWithoutForeground(routeIntent("R7"))
    }
}
