/*
 * Marks a resent voice note as received and records its level.
 */
package cn.symera.cpppt.service

internal fun PttService.setVoiceNoteReceivedState(level: Float) {
    _state.value = _state.value.copy(
        event = "收到补发语音",
        voiceLevel = level
    )
}
