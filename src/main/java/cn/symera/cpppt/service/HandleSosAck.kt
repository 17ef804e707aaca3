package cn.symera.cpppt.service

import org.json.JSONObject

internal fun PttService.handleSosAck(data: JSONObject) {
    val current = _state.value.activeSos ?: return
    if (current.id != data.optString("id")) return
    val ack = data.toSosAck()
    // One ack per responder: a repeat replaces the earlier entry, so ackCount counts distinct
    // responders.
    val acks = (current.acks.filterNot { it.responderId == ack.responderId } + ack)
    _state.value = _state.value.copy(
        activeSos = current.copy(
            acks = acks,
            ackCount = acks.size,
            updatedAt = data.optLong("createdAt", System.currentTimeMillis())
        ),
        event = "${ack.responderName} 已收到 SOS"
    )
}
