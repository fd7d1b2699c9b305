/*
 * Hosts one web portal inside a WebView built from Compose, and links it to Android for external
 * links, downloads, file uploads with a camera option, and location prompts. createWebView
 * configures the view and loads an allowed deep link or HOME_URL, or restores saved state. wvRef
 * keeps the view for back navigation and state saving. The two launchers registered as fields
 * answer web callbacks stored in geoOrigin/geoCallback and filePathCallback/cameraPhotoUri, so
 * those fields must be set before each launch. The "tracking_active" flag in "tdcx_prefs" controls
 * both the Back behaviour and restoreTrackingIfNeeded, which restarts LocationService on create
 * and on every resume.
 */
package com.eltanix.tdcx

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : ComponentActivity() {

    /**
     * Start page used when there is no saved state and no acceptable deep link in the launch
     * intent.
     */
    private val HOME_URL = "https://portal.example/login.php"
    val ALLOWED_HOSTS = setOf("portal.example")
    /**
     * Set in createWebView and again in the AndroidView update block; until then, back handling
     * and onSaveInstanceState skip the view through ?. calls.
     */
    private var wvRef: WebView? = null

    // Permisos
    val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        // Responde a la petición de geolocalización pendiente del WebView
        val grantedLocation = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // The startup request from requestRuntimePermissionsIfNeeded also lands here; with no
        // pending prompt geoCallback is null and nothing is answered. A grant of either fine or
        // coarse counts as allowed, and retain=false means the WebView does not remember the
        // answer.
        geoCallback?.invoke(geoOrigin, grantedLocation, false)
        // Cleared so each stored prompt is answered once.
        geoOrigin = null
        geoCallback = null
    }

    // File chooser
    val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        handleFileChooserResult(result)
    }
    /**
     * Pending page file input; handleFileChooserResult answers it and then clears it.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Content URI of the cache file the camera intent writes to, returned when the chooser
     * succeeds without a data URI.
     */
    var cameraPhotoUri: Uri? = null

    // Geolocalización queued
    var geoOrigin: String? = null
    /**
     * Location prompt waiting for permissionLauncher's result; a newer prompt replaces it.
     */
    var geoCallback: GeolocationPermissions.Callback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)

        // While the tracking flag is true, Back never navigates history or finishes; it only sends
        // the task to the background.
        onBackPressedDispatcher.addCallback(this) {
            // Si hay servicio activo, mover la app a background en lugar de cerrarla
            val prefs = getSharedPreferences("tdcx_prefs", MODE_PRIVATE)
            if (prefs.getBoolean("tracking_active", false)) {
                Toast.makeText(
                    this@MainActivity,
                    "Aún tienes un servicio activo. No cierres la app, déjala en segundo plano hasta finalizar la ruta.",
                    Toast.LENGTH_LONG
                ).show()
                moveTaskToBack(true)
            } else {
                if (wvRef?.canGoBack() == true) wvRef?.goBack() else finish()
            }
        }

        setContent {
            val ctx = LocalContext.current
            // Fed by onProgressChanged; values 0 and 100 hide the bar.
            var progress by remember { mutableStateOf(0) }

            Box(Modifier.fillMaxSize()) {
                // factory runs once per composition and captures onCreate's bundle; the progress
                // lambda writes Compose state, which triggers recomposition.
                AndroidView(
                    factory = { createWebView(ctx, savedInstanceState) { p -> progress = p } },
                    modifier = Modifier.fillMaxSize(),
                    update = { wv -> wvRef = wv }
                )
                // Example: 45 shows the bar, and the final 100 hides it.
                if (progress in 1..99) {
                    LinearProgressIndicator()
                }
            }
        }

        // restoreTrackingIfNeeded runs here and again in onResume, which follows onCreate, so a
        // fresh launch sends the service start intent twice.
        requestRuntimePermissionsIfNeeded()
        restoreTrackingIfNeeded()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the WebView history into the same bundle that createWebView passes to
        // restoreState.
        wvRef?.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        // Al volver a la app, se relanza el servicio si el seguimiento sigue activo
        restoreTrackingIfNeeded()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(
        ctx: Context,
        savedInstanceState: Bundle?,
        onProgress: (Int) -> Unit
    ): WebView {
        val wv = WebView(ctx)
        // Assigned at once so back handling works before the update block has run.
        wvRef = wv

        // Cookies + settings
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(wv, true)
        }
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            displayZoomControls = false
            allowFileAccess = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = true
            // Appends a marker so every request from this view carries TDCXAPP/1.0 after the
            // default agent string.
            userAgentString = "$userAgentString TDCXAPP/1.0"
        }

        // Page scripts reach WebAppInterface through the global object named Android.
        wv.addJavascriptInterface(WebAppInterface(this), "Android")

        wv.webViewClient = object : WebViewClient() {
            // Returning true means the app handled the URL and the WebView does not load it. The
            // checks run in order: scheme deep links, WhatsApp, then the host set.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url == null) return false
                val uri = Uri.parse(url)
                val scheme = uri.scheme ?: ""

                // Deep links externos
                if (scheme in listOf("tel", "mailto", "geo", "market", "sms")) {
                    return try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri)); true
                    } catch (_: Exception) { true }
                }

                // WhatsApp
                if (url.contains("wa.me") || url.contains("whatsapp.com")) {
                    return try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri)); true
                    } catch (_: Exception) { true }
                }

                // Dominios fuera de la whitelist → abrir navegador
                if (uri.host !in ALLOWED_HOSTS) {
                    return try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri)); true
                    } catch (_: Exception) { true }
                }

                return false // se mantiene en el WebView
            }
        }

        wv.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                onProgress(newProgress)
            }

            // The page's file input: a chooser over the page's own intent that also offers a camera
            // photo into createImageFile's cache file. handleFileChooserResult answers the page.
            override fun onShowFileChooser(
                webView: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                params: FileChooserParams
            ): Boolean {
                // Replaces any earlier pending callback without answering it.
                filePathCallback = callback
                // Only the path is built here and the camera app writes the file; the authority
                // must match the FileProvider declared for this package.
                val photoUri = FileProvider.getUriForFile(ctx, "$packageName.fileprovider", createImageFile(ctx))
                cameraPhotoUri = photoUri
                val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // The page's own accept intent is the chooser target and the camera is an extra
                // option; returning true promises that the callback will be called.
                fileChooserLauncher.launch(
                    Intent.createChooser(params.createIntent(), null).putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
                )
                return true
            }

            // The page's location prompt waits for permissionLauncher's result, which answers it.
            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                geoOrigin = origin
                geoCallback = callback
                permissionLauncher.launch(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                )
            }
        }

        // Descargas
        wv.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            // DownloadManager takes only http(s) URLs; a blob: or data: file lives in the page alone.
            val uri = Uri.parse(url)
            if (uri.scheme !in listOf("http", "https")) {
                Toast.makeText(this@MainActivity, "No se puede descargar este archivo.", Toast.LENGTH_LONG).show()
                return@setDownloadListener
            }
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val req = DownloadManager.Request(uri).apply {
                setMimeType(mimeType)
                // Sends the page's cookies so the download request has the same session as the
                // page.
                addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                addRequestHeader("User-Agent", userAgent)
                // The same guessed name serves as the notification title and as the file name in
                // public Downloads.
                setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType))
                setDescription("Descargando archivo…")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, contentDisposition, mimeType)
                )
            }
            dm.enqueue(req)
        }

        // Deep link inicial
        if (savedInstanceState == null) {
            val data = intent?.data
            if (data != null && data.scheme == "https" && data.host in ALLOWED_HOSTS) {
                wv.loadUrl(data.toString())
            } else {
                wv.loadUrl(HOME_URL)
            }
        } else {
            wv.restoreState(savedInstanceState)
        }

        return wv
    }

    // ===== Recuperación automática del servicio =====
    fun restoreTrackingIfNeeded() {
        val prefs = getSharedPreferences("tdcx_prefs", MODE_PRIVATE)
        // Runs only when the flag is true and the service id is not blank; bus and conductor ids
        // may be passed as "".
        if (!prefs.getBoolean("tracking_active", false)) return

        val servicioId = prefs.getString("servicio_ruta_id", "") ?: ""
        val busId = prefs.getString("bus_id", "") ?: ""
        val conductorId = prefs.getString("conductor_id", "") ?: ""
        if (servicioId.isBlank()) return

        val svc = Intent(this, LocationService::class.java).apply {
            putExtra("servicio_ruta_id", servicioId)
            putExtra("bus_id", busId)
            putExtra("conductor_id", conductorId)
        }
        // ContextCompat uses startForegroundService on API 26 and above, and startService below.
        ContextCompat.startForegroundService(this, svc)
    }

    private fun requestRuntimePermissionsIfNeeded() {
        val perms = mutableListOf<String>()
        val needFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        val needCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        // Location is requested only when both are missing. Example: fine denied and coarse
        // granted leads to no location request.
        if (needFine && needCoarse) {
            perms += Manifest.permission.ACCESS_FINE_LOCATION
            perms += Manifest.permission.ACCESS_COARSE_LOCATION
        }
        // FOREGROUND_SERVICE_LOCATION exists from API 34 and POST_NOTIFICATIONS from API 33, so
        // older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val needFgLoc = ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE_LOCATION) != PackageManager.PERMISSION_GRANTED
            if (needFgLoc) perms += Manifest.permission.FOREGROUND_SERVICE_LOCATION
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val needNotif = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            if (needNotif) perms += Manifest.permission.POST_NOTIFICATIONS
        }
        // All missing permissions are asked for in one launch; if none is missing, no prompt
        // appears.
        if (perms.isNotEmpty()) permissionLauncher.launch(perms.toTypedArray())
    }

    fun createImageFile(ctx: Context): File {
        // The time stamp has one-second resolution, so two choosers opened in the same second
        // share a file name. Locale.US keeps the digits ASCII.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return File(ctx.cacheDir, "IMG_$timeStamp.jpg")
    }

    private fun handleFileChooserResult(result: ActivityResult) {
        val cb = filePathCallback ?: return
        // A cancelled chooser gives null, and the WebView treats that as a cancel. A picked data
        // URI wins over the camera file; a successful result with no data falls back to
        // cameraPhotoUri.
        val uris: Array<Uri>? = when {
            result.resultCode != RESULT_OK -> null
            result.data?.data != null -> result.data?.data?.let { arrayOf(it) }
            cameraPhotoUri != null -> arrayOf(cameraPhotoUri!!)
            else -> null
        }
        // The callback is answered once, then both fields are cleared so a later result cannot
        // reuse them.
        cb.onReceiveValue(uris)
        filePathCallback = null
        cameraPhotoUri = null
    }
}
