/*
 * Stand-in for Google Play services' fused-location client, which needs the Play services app and
 * can't be had here. Only the members that LocationService calls, backed by Android's
 * LocationManager (GPS provider): fixes reach the callback on the given looper.
 */
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest(val intervalMillis: Long, val minUpdateDistanceMeters: Float) {
    // The GPS provider serves every priority.
    class Builder(@Suppress("UNUSED_PARAMETER") priority: Int, private val intervalMillis: Long) {
        private var minUpdateDistanceMeters = 0f

        fun setMinUpdateDistanceMeters(meters: Float) = apply { minUpdateDistanceMeters = meters }

        fun build() = LocationRequest(intervalMillis, minUpdateDistanceMeters)
    }
}

class LocationResult(val locations: List<Location>)

abstract class LocationCallback {
    // One listener per callback, so requesting again with the same callback replaces the request.
    internal val listener = LocationListener { onLocationResult(LocationResult(listOf(it))) }

    open fun onLocationResult(result: LocationResult) {}
}

class FusedLocationProviderClient(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, request.intervalMillis, request.minUpdateDistanceMeters, callback.listener, looper
        )
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        locationManager.removeUpdates(callback.listener)
    }
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}
