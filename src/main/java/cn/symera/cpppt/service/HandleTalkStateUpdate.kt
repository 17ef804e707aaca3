/*
 * Applies a server talk-state update and releases local capture when neither a local talk request
 * nor this device's own active turn remains.
 */
package cn.symera.cpppt.service

import org.json.JSONObject

internal fun PttService.handleTalkStateUpdate(args: Array<out Any?>) {
    val data = args.firstOrNull() as? JSONObject
    val talk = parseTalkState(data)
    rememberTalkState(talk)
    _state.value = _state.value.copy(talkState = talk)
    // Any of three local flags counts as a request.
    val localRequestedTalk = wantsTalk || mediaButtonTalkLocked || _state.value.pttDown
    val selfIsActive = talk.active && talk.speakerId == _state.value.selfId
    if (!localRequestedTalk && !selfIsActive) {
        audio.stopCapture()
        audio.setPlaybackMuted(false)
        _state.value = _state.value.copy(pttDown = false)
    }
    refreshNotification()
}
