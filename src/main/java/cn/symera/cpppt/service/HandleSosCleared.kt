/*
 * Drops the active SOS when the server reports that same alert id cleared, then updates the
 * notification.
 */
package cn.symera.cpppt.service

import org.json.JSONObject

internal fun PttService.handleSosCleared(data: JSONObject) {
    val current = _state.value.activeSos ?: return
    if (current.id != data.optString("id")) return
    // Own alert: stop this device's SOS broadcasting.
    if (current.userId == _state.value.selfId) {
        currentSosId = null
        sosBroadcastJob?.cancel()
    }
    val clearedBy = data.optJSONObject("clearedBy")?.optString("name") ?: "队友"
    _state.value = _state.value.copy(activeSos = null, event = "$clearedBy 已结束 SOS")
    refreshNotification()
}
