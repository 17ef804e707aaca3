package cn.symera.cpppt.service

import cn.symera.cpppt.data.LocationPoint

import org.json.JSONObject

internal fun PttService.updateSosTrack(data: JSONObject, location: LocationPoint) {
    val current = _state.value.activeSos ?: return
    // Updates for any SOS other than the one shown are ignored.
    if (current.id != data.optString("id")) return
    // Without a track from the server, append the new point to the known track (last 120 points)
    val track = parseLocationTrack(data.optJSONArray("track"))
        .ifEmpty { (current.track + location).takeLast(120) }
    // updatedAt takes the server value when present, otherwise the local time.
    _state.value = _state.value.copy(
        activeSos = current.copy(
            location = location,
            track = track,
            updatedAt = data.optLong("updatedAt", System.currentTimeMillis())
        )
    )
}
