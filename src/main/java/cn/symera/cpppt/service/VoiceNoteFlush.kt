/*
 * Resends cached voice packets in order, each waiting for acknowledgement, and reports progress
 * through state. At the first unacknowledged packet it stops and requeues the rest at the front of
 * the queue.
 */
package cn.symera.cpppt.service

// 按顺序补发缓存语音包；某一包发送失败时，把该包及之后的包重新放回队首。
internal suspend fun PttService.flushVoiceNotes(
    packets: List<PttService.VoicePacket>,
    expiredVoiceNotes: Int,
) {
    // Clamped to 1 so an empty list shows 0/1 rather than 0/0.
    val total = packets.size.coerceAtLeast(1)
    _state.value = withNetworkProfile(_state.value.copy(
        networkState = "补发中",
        event = "正在补发缓存",
        resendInProgress = true,
        resendProgress = "0/$total",
    ))
    refreshNotification()
    var sent = 0
    var failedStart = -1
    for ((index, packet) in packets.withIndex()) {
        // Stops at the first packet that is not acknowledged, and later packets are not attempted.
        if (!sendVoicePacketWithAck(packet)) {
            failedStart = index
            break
        }
        sent += 1
        _state.value = _state.value.copy(resendProgress = "$sent/$total")
    }
    if (failedStart >= 0) {
        // For example, 5 packets failing at index 2 keep packets 2 to 4, so remaining.size is 3.
        val remaining = packets.drop(failedStart)
        val remainingNote = packetsToVoiceNote(remaining)
        // When packetsToVoiceNote returns null, nothing is requeued but the remaining count is
        // still recorded.
        if (remainingNote != null) {
            queuedVoiceNotes.addFirst(remainingNote)
            // Excess entries are dropped from the tail, after the requeued note.
            while (queuedVoiceNotes.size > PttService.MAX_VOICE_NOTES) queuedVoiceNotes.removeLast()
        }
        lastVoiceNoteFailedPackets = remaining.size
        _state.value = withNetworkProfile(_state.value.copy(
            networkState = "弱网缓存",
            event = "补发失败，剩余语音已保留",
            queuedVoiceNotes = queuedVoiceNotes.size,
            queuedSosAlerts = queuedSosAlerts.size,
            resendConfirmRequired = _state.value.resendConfirmRequired,
            resendInProgress = false,
            resendProgress = "",
        ))
    } else {
        lastVoiceNoteFailedPackets = 0
        // Only full success clears resendPendingConfirm, and the failure branch leaves it as it
        // was.
        _state.value = withNetworkProfile(_state.value.copy(
            networkState = "实时",
            event = if (expiredVoiceNotes > 0) "已补发语音，丢弃 $expiredVoiceNotes 条过期缓存" else "已补发语音",
            queuedVoiceNotes = queuedVoiceNotes.size,
            queuedSosAlerts = queuedSosAlerts.size,
            resendPendingConfirm = false,
            resendInProgress = false,
            resendProgress = "",
        ))
    }
    refreshNotification()
}
