package com.eltanix.tdcx

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test: launches the app in Robolectric, its host here, as Android would. The
 * launcher intent, or a deep link given as -Durl=..., is resolved through the manifest to its
 * activity, which goes through create, start and resume. Prints what the WebView loaded and the
 * permissions that the app asked for. README: mvn -q test -Dtest=Launch [-Durl=...]
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val pm = RuntimeEnvironment.getApplication().packageManager
        val url = System.getProperty("url")
        val intent = if (url.isNullOrEmpty()) pm.getLaunchIntentForPackage("com.eltanix.tdcx")!!
        else Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        val activityName = pm.resolveActivity(intent, 0)?.activityInfo?.name ?: return println("No activity of the app opens $url")
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(activityName) as Class<Activity>, intent).setup().get()
        println("Loaded: " + shadowOf(webViewOf(activity)).lastLoadedUrl)
        println("Asked: " + shadowOf(activity).lastRequestedPermission?.requestedPermissions?.joinToString())
    }
}

/** The next started service is LocationService with these route, bus and conductor ids. */
fun assertTrackingStarted(vararg ids: String) {
    val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    assertEquals(LocationService::class.java.name, started.component!!.className)
    assertEquals(ids.toList(), listOf("servicio_ruta_id", "bus_id", "conductor_id").map { started.getStringExtra(it) })
}

fun webViewOf(activity: Activity): WebView = findWebView(activity.window.decorView)!!

private fun findWebView(view: View): WebView? = view as? WebView
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }
