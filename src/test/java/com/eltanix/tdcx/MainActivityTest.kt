/*
 * Robolectric tests that build MainActivity, find its WebView by walking the view tree, and check
 * what it loads, how its clients and download listener answer, what it asks of the system and how
 * it restarts tracking. Route state is seeded under the same tdcx_prefs keys that WebAppInterface
 * writes. Chooser and permission results are fed back with receiveResult. Shadow queues such as
 * nextStartedActivity and nextStartedService drop one entry per read.
 */
package com.eltanix.tdcx

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val home = "https://portal.example/login.php"

    /**
     * The VIEW intent's data is null when no link is given, and setup() runs the activity through
     * create, start and resume before it is returned.
     */
    private fun launch(data: String? = null) =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, data?.let(Uri::parse))).setup().get()

    private fun loadedUrl(activity: MainActivity) = shadowOf(webViewOf(activity)).lastLoadedUrl

    private fun saveRoute(active: Boolean, routeId: String) {
        // commit() writes synchronously, so the route is stored before the next activity is built
        // and reads it.
        app.getSharedPreferences("tdcx_prefs", Context.MODE_PRIVATE).edit().putBoolean("tracking_active", active)
            .putString("servicio_ruta_id", routeId).putString("bus_id", "B1").putString("conductor_id", "C1").commit()
    }

    @Test
    fun launchOpensThePortal() {
        val webView = webViewOf(launch())
        assertEquals(home, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        // Only the suffix is checked, so the default agent text in front of the marker may vary.
        assertTrue(webView.settings.userAgentString.endsWith(" TDCXAPP/1.0"))
    }

    @Test
    fun deepLinkLoadsOnlyHttpsLinksToAllowedHosts() {
        assertEquals("https://portal.example/ruta?id=7", loadedUrl(launch("https://portal.example/ruta?id=7")))
        // An http link to the right host and an https link to another host both fall back to home,
        // so both the scheme and the host must match.
        assertEquals(home, loadedUrl(launch("http://portal.example/ruta?id=7")))
        assertEquals(home, loadedUrl(launch("https://other.example/ruta")))
    }

    @Test
    fun outsideLinksOpenExternallyAndPortalLinksStay() {
        val activity = launch()
        val webView = webViewOf(activity)
        val client = shadowOf(webView).webViewClient
        // Clears intents started during launch, so each read below sees only the intent for that
        // URL.
        shadowOf(activity).clearNextStartedActivities()
        // A non-web scheme, a chat link and an unknown host are each claimed (true) and handed out
        // as a VIEW intent with the same data.
        for (url in listOf("tel:123", "https://wa.me/5712345", "https://other.example/")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://portal.example/rutas.php"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun downloadIsEnqueuedWithTheSessionCookie() {
        val url = "https://portal.example/files/report.pdf"
        // The cookie is stored before launch so the listener can read it from CookieManager for
        // the download URL.
        CookieManager.getInstance().setCookie(url, "PHPSESSID=abc")
        val listener = shadowOf(webViewOf(launch())).downloadListener
        // The arguments are url, user agent, content disposition, mime type and length. Title and
        // file name both come from the disposition's filename, report.pdf.
        listener.onDownloadStart(url, "UA/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("report.pdf", request.title)
        assertEquals("report.pdf", request.destination.lastPathSegment)
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("PHPSESSID=abc", headers["Cookie"])
        assertEquals("UA/1", headers["User-Agent"])
        // DownloadManager takes only http(s): a blob: download is refused with a message, not a crash.
        listener.onDownloadStart("blob:https://portal.example/1f2e", "UA/1", "", "application/pdf", 10)
        assertEquals(1, downloads.requestCount)
        assertEquals("No se puede descargar este archivo.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun launchAsksForMissingPermissions() {
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.FOREGROUND_SERVICE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(launch()).lastRequestedPermission.requestedPermissions.toList()
        )
        // With only coarse location granted, the request drops from four names to the two
        // non-location ones, so coarse alone counts as having location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(
            listOf(Manifest.permission.FOREGROUND_SERVICE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(launch()).lastRequestedPermission.requestedPermissions.toList()
        )
    }

    @Test
    fun activeRouteRestartsTrackingOnCreateAndResume() {
        saveRoute(true, "R7")
        // create() alone must start the service, so restoring happens in onCreate. Resuming below
        // starts it a second time with the same extras.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        assertTrackingStarted("R7", "B1", "C1")
        controller.start().resume()
        assertTrackingStarted("R7", "B1", "C1")
        // A route id of only blanks counts as no route, so a fresh launch starts no service even
        // though the flag is true.
        saveRoute(true, " ")
        launch()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun backKeepsTheRouteRunningOrWalksHistory() {
        saveRoute(true, "R7")
        var activity: ComponentActivity = launch()
        // With an active route, back does not finish. A toast warns, and the task moves to the
        // background while the activity stays alive.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Aún tienes un servicio activo"))
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)

        saveRoute(false, "R7")
        activity = launch()
        val webView = webViewOf(activity)
        // Two history entries allow one step back. The first back calls goBack once, and the
        // second, with nothing left behind, finishes the activity.
        shadowOf(webView).pushEntryToHistory(home)
        shadowOf(webView).pushEntryToHistory("https://portal.example/rutas.php")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileInputOpensAChooserAndGetsItsAnswer() {
        val activity = launch()
        val webView = webViewOf(activity)
        val params = object : WebChromeClient.FileChooserParams() {
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
        }
        fun choose(resultCode: Int, data: Intent?): Array<Uri>? {
            // This starts as an empty array, not null, so a null return proves the callback
            // received null.
            var answer: Array<Uri>? = arrayOf()
            assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, { answer = it }, params))
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            shadowOf(activity).receiveResult(chooser, resultCode, data)
            return answer
        }
        // An OK result with data yields that uri. An OK result without data yields one uri under
        // the app's fileprovider authority. A cancel yields null.
        val picked = Uri.parse("content://media/external/images/1")
        assertEquals(listOf(picked), choose(Activity.RESULT_OK, Intent().setData(picked))!!.toList())
        val photo = choose(Activity.RESULT_OK, null)!!.single()
        assertEquals("com.eltanix.tdcx.fileprovider", photo.authority)
        assertNull(choose(Activity.RESULT_CANCELED, null))
    }

    @Test
    fun locationPromptIsAnsweredByThePermissionResult() {
        val activity = launch()
        // The system's permission screen answers each request as an activity result.
        fun answerPermissionRequest(result: Int) {
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
        }
        // The launch request is denied first, so location is missing when the page asks and the
        // prompt needs a new request.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED)
        val chrome = shadowOf(webViewOf(activity)).webChromeClient
        for (granted in listOf(true, false)) {
            val answers = mutableListOf<Any?>()
            // The prompt requests the two location permissions and holds its answer, so nothing is
            // recorded until the result arrives.
            chrome.onGeolocationPermissionsShowPrompt("https://portal.example") { origin, allow, retain -> answers.addAll(listOf(origin, allow, retain)) }
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
            assertEquals(emptyList<Any?>(), answers)
            answerPermissionRequest(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)
            // The origin comes back as given, allow follows the permission result, and retain is
            // false in both cases.
            assertEquals(listOf("https://portal.example", granted, false), answers)
        }
    }

    @Test
    fun recreationRestoresThePage() {
        // With rutas.php on top of the history, the recreated activity loads that page instead of
        // home, so the WebView's state survives recreation.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = shadowOf(webViewOf(controller.get()))
        webView.pushEntryToHistory(home)
        webView.pushEntryToHistory("https://portal.example/rutas.php")
        controller.recreate()
        assertEquals("https://portal.example/rutas.php", loadedUrl(controller.get()))
    }
}
