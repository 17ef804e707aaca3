/*
 * Builds a presence report with battery, network quality and, when team location sharing allows, a
 * fresh location fix. It then sends the report over the socket from a separate coroutine.
 */
package cn.symera.cpppt.service

import cn.symera.cpppt.data.RadioUiState

import kotlinx.coroutines.launch

import org.json.JSONObject

internal suspend fun PttService.buildAndSendPresence(currentState: RadioUiState, forceTeamLocation: Boolean) {
    val now = System.currentTimeMillis()
    val presenceInterval = if (currentState.teamLocationSharing) currentPresenceIntervalMs() else 60_000L
    val shouldReadLocation = currentState.teamLocationSharing &&
        (forceTeamLocation || now - lastPresenceLocationAt > presenceInterval)
    val location = if (shouldReadLocation) {
        locationProvider.currentLocation(1_800L)
    } else {
        null
    }
    // The timestamp advances only when a fix arrives, so a failed read is retried on the next
    // call.
    if (location != null) {
        lastPresenceLocationAt = now
    }
    val payload = JSONObject().put("battery", readBatteryStatus())
        .put(
            "network",
            JSONObject()
                .put("level", currentState.networkProfile.level)
                .put("score", currentState.networkProfile.score)
                .put("latencyMs", currentState.latencyMs ?: JSONObject.NULL)
                .put("mode", currentState.audioMode)
                .put("route", currentState.headsetState)
        )
    location?.let { payload.put("location", it.toJson()) }
    serviceScope.launch {
        socket?.takeIf { it.connected() && _state.value.joined }?.emit("presence", payload)
    }
}
