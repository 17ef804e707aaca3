/*
 * Marks the link live, then rejoins, forces a config refresh and checks for updates.
 */
package cn.symera.cpppt.service

internal fun PttService.onSocketConnected() {
    _state.value = _state.value.copy(
        connected = true,
        networkState = "实时",
        event = "服务器已连接"
    )
    join()
    refreshRemoteConfig(forceCurrent = true)
    checkForUpdate()
    refreshNotification()
}
