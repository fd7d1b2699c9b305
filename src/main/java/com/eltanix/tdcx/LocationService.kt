/*
 * Runs a foreground Android service that sends fused location fixes to a server endpoint once it
 * is started with a route id in its intent. onStartCommand reads the intent extras and stops the
 * service if the route id or the location permissions are missing. Otherwise it promotes itself to
 * the foreground with a low-importance notification and only then requests location updates. Each
 * fix arrives on the main looper and goes to sendLocation, which posts it asynchronously through
 * OkHttp as a form carrying the WebView's session cookie. servicioRutaId is shared state: every
 * start command writes it and every send reads it.
 */
package com.eltanix.tdcx

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.webkit.CookieManager
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class LocationService : Service() {

    private val TAG = "LocationService"
    // The system property "tdcx.endpoint" points the service at another server, such as one on this machine.
    private val ENDPOINT_URL = System.getProperty("tdcx.endpoint", "https://app.example/conductor/registrar_gps.php")

    /**
     * Assigned in onStartCommand only after every check has passed, so startLocationUpdates must
     * run after that assignment or accessing it throws.
     */
    private lateinit var fusedLocation: FusedLocationProviderClient

    /**
     * An empty string means no route. Each start command overwrites these fields, so a later start
     * changes the id that subsequent sends use.
     */
    private var servicioRutaId: String = ""
    private var busId: String = ""
    private var conductorId: String = ""

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart after the process is killed delivers a null intent, so the id becomes
        // empty and the service stops itself below.
        servicioRutaId = intent?.getStringExtra("servicio_ruta_id") ?: ""
        busId = intent?.getStringExtra("bus_id") ?: ""
        conductorId = intent?.getStringExtra("conductor_id") ?: ""

        // Sin servicioRutaId no tiene sentido arrancar el servicio
        if (servicioRutaId.isEmpty()) {
            Log.w(TAG, "Sin servicioRutaId, deteniendo servicio")
            stopSelf()
            return START_NOT_STICKY
        }

        // Si por algún flujo llegó sin permisos, NO llamar startForeground().
        val hasFine = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        // Either permission is enough; the service stops only when both are missing.
        val hasCoarse = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

        if (!hasFine && !hasCoarse) {
            Log.w(TAG, "Sin permisos de ubicación, deteniendo servicio")
            stopSelf()
            return START_NOT_STICKY
        }

        // On API 34 and later, a location-type foreground service also needs this permission, so
        // it is checked before startForeground is reached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val grantedFgService = checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
            if (!grantedFgService) {
                Log.w(TAG, "Sin FOREGROUND_SERVICE_LOCATION, deteniendo servicio")
                stopSelf()
                return START_NOT_STICKY
            }
        }

        // Si startForeground lanza SecurityException, se registra y se detiene el servicio.
        try {
            // The channel must exist before the notification that references "GPS_CHANNEL" is
            // posted on API 26 and later.
            createNotificationChannel()
            // Because the id is fixed at 1, repeated start commands replace the same notification
            // instead of adding new ones.
            startForeground(1, buildNotification())
        } catch (se: SecurityException) {
            Log.e(TAG, "Error al iniciar foreground service", se)
            stopSelf()
            return START_NOT_STICKY
        }

        fusedLocation = LocationServices.getFusedLocationProviderClient(this)
        startLocationUpdates()

        // Asks the system to recreate the service after it is killed; that restart path is the
        // null-intent case handled above.
        return START_STICKY
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "GPS_CHANNEL"
            val channel = NotificationChannel(
                channelId,
                "Seguimiento GPS",
                NotificationManager.IMPORTANCE_LOW
            )
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(): Notification {
        // The channel id must match the one registered in createNotificationChannel.
        return NotificationCompat.Builder(this, "GPS_CHANNEL")
            .setContentTitle("Ruta en seguimiento")
            .setContentText("Enviando ubicación a Rutas Demo…")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
    }

    private fun startLocationUpdates() {
        // Guard adicional por si el permiso fue revocado
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "startLocationUpdates sin permisos, se detiene")
            stopSelf()
            return
        }

        // Fixes are requested about every 8000 ms, but only after moving at least 5 m. For
        // example, a bus parked for a minute yields no new points.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            8000L
        ).setMinUpdateDistanceMeters(5f).build()

        fusedLocation.requestLocationUpdates(
            request,
            locationCallback,
            mainLooper
        )
    }

    // One callback for the service: a later start command replaces its request instead of adding one.
    private val locationCallback = object : LocationCallback() {
        // A single result can batch several locations, and each one becomes a separate
        // POST.
        override fun onLocationResult(result: LocationResult) {
            for (loc in result.locations) {
                sendLocation(loc)
            }
        }
    }

    override fun onDestroy() {
        if (::fusedLocation.isInitialized) fusedLocation.removeLocationUpdates(locationCallback)
        super.onDestroy()
    }

    private fun sendLocation(loc: Location) {
        // Seguridad extra: no enviar si aún no tenemos ruta
        if (servicioRutaId.isEmpty()) return

        // Numbers are sent as Kotlin toString text, so a latitude of 4.6 is sent as "4.6". The
        // heading field carries the Location bearing in degrees.
        val formBody = FormBody.Builder()
            .add("servicio_ruta_id", servicioRutaId)
            .add("lat", loc.latitude.toString())
            .add("lng", loc.longitude.toString())
            .add("accuracy", loc.accuracy.toString())
            .add("altitude", loc.altitude.toString())
            .add("heading", loc.bearing.toString())
            .add("speed", loc.speed.toString())
            .build()

        // === Cookies de sesión: reusar las mismas que usa el WebView ===
        val cookieManager = CookieManager.getInstance()
        // The cookies stored for this origin come back as one "name=value; name2=value2" string,
        // or null when there are none, which the Elvis operator turns into empty.
        val cookie = cookieManager.getCookie("https://app.example") ?: ""

        val client = OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .build()

        val requestBuilder = Request.Builder()
            .url(ENDPOINT_URL)
            .post(formBody)

        if (cookie.isNotEmpty()) {
            requestBuilder.addHeader("Cookie", cookie)
        } else {
            Log.w(TAG, "Sin cookie de sesión, el servidor puede responder 'No autenticado'")
        }

        val request = requestBuilder.build()

        // The call runs on OkHttp's own threads. A failed point is only logged and then dropped,
        // with no retry beyond retryOnConnectionFailure.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "Falló envío de ubicación", e)
            }

            override fun onResponse(call: Call, response: Response) {
                // string() reads the whole body, and it must do so before close releases the
                // connection.
                val body = response.body?.string()
                if (!response.isSuccessful) {
                    Log.w(TAG, "Respuesta no OK (${response.code}): $body")
                } else {
                    Log.d(TAG, "Punto GPS enviado OK: $body")
                }
                response.close()
            }
        })
    }
}
