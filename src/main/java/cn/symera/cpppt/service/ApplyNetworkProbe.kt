/*
 * Turns a ping reply into state: it computes latency since the send time, stores it with a
 * network-state label, then passes it to weak-network tuning.
 */
package cn.symera.cpppt.service

internal fun PttService.applyNetworkProbe(sentAt: Long) {
    // Ignore replies to probes that a newer ping has superseded.
    if (lastPingAt != sentAt) return
    val latency = System.currentTimeMillis() - sentAt
    val slow = latency > 1_200L
    _state.value = withNetworkProfile(
        _state.value.copy(
            latencyMs = latency,
            networkState = when {
                // This is checked first, so a 1300 ms reply labels the network weak even while a
                // resend is pending.
                slow -> "弱网"
                _state.value.resendPendingConfirm -> "待补发"
                _state.value.resendInProgress -> "补发中"
                _state.value.joined -> "实时"
                else -> _state.value.networkState
            }
        )
    )
    autoTuneWeakNetwork(latency)
}
