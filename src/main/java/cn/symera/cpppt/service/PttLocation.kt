/*
 * Gets one location fix for SOS and presence messages, and converts between LocationPoint and its
 * JSON form. It waits up to the given timeout for a fresh fix from the best enabled provider. When
 * none arrives, it falls back to the newest last-known fix. It returns null when there is no
 * location permission or no enabled provider.
 */
package cn.symera.cpppt.service

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build

import cn.symera.cpppt.data.LocationPoint

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

// 读取一次定位：先等新的定位结果，超时则用最近一次已知位置。
internal class PttLocationProvider(private val context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)

    /**
     * Callers pass their own timeouts: 3 s for SOS and 1.8 s for acknowledgements.
     */
    @Suppress("MissingPermission", "DEPRECATION")
    suspend fun currentLocation(timeoutMs: Long): LocationPoint? {
        // Either fine or coarse permission is enough; with neither, null is returned without
        // prompting.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) return null
        val providers = manager.getProviders(true)
        // Preference order is GPS, then network, then passive, considering only providers that are
        // enabled.
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .firstOrNull { it in providers } ?: return null
        // On timeout, withTimeoutOrNull cancels the wait and yields null, which triggers the
        // last-known fallback.
        val fresh = withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<Location?> { cont ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // The platform callback may deliver a null location, which also leads to the
                    // fallback.
                    manager.getCurrentLocation(provider, null, context.mainExecutor) { cont.resume(it) { } }
                } else {
                    manager.requestSingleUpdate(provider, { cont.resume(it) { } }, context.mainLooper)
                }
            }
        }
        // Checks every enabled provider, not only the chosen one, and keeps the fix with the
        // latest time.
        val location = fresh ?: providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        // Accuracy is truncated to whole metres.
        return location?.let { LocationPoint(it.latitude, it.longitude, it.accuracy.toInt(), it.provider, it.time) }
    }
}

/**
 * Null accuracy or provider is written as JSON null, so every key is always present.
 */
internal fun LocationPoint.toJson(): JSONObject = JSONObject()
    .put("latitude", latitude)
    .put("longitude", longitude)
    .put("accuracy", accuracy ?: JSONObject.NULL)
    .put("provider", provider ?: JSONObject.NULL)
    .put("timestamp", timestamp)

internal fun JSONObject.toLocationPoint(): LocationPoint? {
    // Both coordinates are required; a missing timestamp falls back to the current wall-clock
    // time.
    if (!has("latitude") || !has("longitude")) return null
    return LocationPoint(
        latitude = optDouble("latitude"),
        longitude = optDouble("longitude"),
        accuracy = if (isNull("accuracy")) null else optInt("accuracy"),
        provider = optNullableString("provider"),
        timestamp = optLong("timestamp", System.currentTimeMillis()),
    )
}
