/*
 * Clears all local talk flags and stops capture when the socket drops, leaving playback unmuted
 * and PTT released.
 */
package cn.symera.cpppt.service

internal fun PttService.onSocketDisconnected() {
    wantsTalk = false
    mediaButtonTalkLocked = false
    audio.stopCapture()
    audio.setPlaybackMuted(false)
    _state.value = _state.value.copy(
        connected = false,
        networkState = "离线",
        event = "连接断开，自动重连中",
        pttDown = false
    )
    refreshNotification()
}
