/*
 * Marks the connection as down after a failed socket connect, sets networkState, the event text
 * and lastError, and refreshes the notification so it shows them.
 */
package cn.symera.cpppt.service

import kotlinx.coroutines.CoroutineScope

internal class SocketConnectFailed(
    private val service: PttService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        service._state.value = service._state.value.copy(
            connected = false,
            event = "连接失败，继续重试",
            networkState = "弱网",
            lastError = "Socket 连接失败",
        )
        service.refreshNotification()
    }
}
