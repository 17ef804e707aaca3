package cn.symera.cpppt.service

import cn.symera.cpppt.data.SosAlert

import org.json.JSONObject

internal fun PttService.handleSosAlert(data: JSONObject) {
    val user = data.optJSONObject("user")
    val userId = user?.optString("id").orEmpty()
    // The fallback name applies only when there is no user object; a user without a name gives an
    // empty string.
    val userName = user?.optString("name") ?: "同频设备"
    // Missing timestamps fall back to now, and updatedAt tries createdAt first. ackCount is the
    // raw array length, not the size of the parsed list.
    val alert = SosAlert(
        id = data.optString("id"),
        userId = userId,
        userName = userName,
        message = data.optString("message", "SOS"),
        location = data.optJSONObject("location")?.toLocationPoint(),
        createdAt = data.optLong("createdAt", System.currentTimeMillis()),
        updatedAt = data.optLong("updatedAt", data.optLong("createdAt", System.currentTimeMillis())),
        ackCount = data.optJSONArray("acks")?.length() ?: 0,
        acks = parseSosAcks(data.optJSONArray("acks")),
        track = parseLocationTrack(data.optJSONArray("track")),
        cleared = data.optBoolean("cleared", false),
        clearedBy = data.optString("clearedBy").takeIf { it.isNotBlank() }
    )
    _state.value = _state.value.copy(
        activeSos = alert,
        event = "$userName SOS"
    )
    refreshNotification()
}
