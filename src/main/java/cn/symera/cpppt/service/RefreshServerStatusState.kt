/*
 * Stores a server status, showing its latency when healthy (0 ms if unknown) or its message
 * otherwise.
 */
package cn.symera.cpppt.service

import cn.symera.cpppt.data.ServerStatus

internal fun PttService.refreshServerStatusState(status: ServerStatus) {
    _state.value = _state.value.copy(
        serverStatus = status,
        event = if (status.ok) "服务器正常 · ${status.latencyMs ?: 0L}ms" else status.message
    )
    refreshNotification()
}
