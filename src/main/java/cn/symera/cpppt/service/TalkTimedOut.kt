/*
 * Ends a talk turn that hit its time limit: capture stops, playback unmutes, the recording is
 * queued as a voice note and the level meter resets.
 */
package cn.symera.cpppt.service

import kotlinx.coroutines.CoroutineScope

internal class TalkTimedOut(
    private val service: PttService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        service.wantsTalk = false
        service.mediaButtonTalkLocked = false
        service.audio.stopCapture()
        service.audio.setPlaybackMuted(false)
        service.refreshAudioRoute()
        // Runs after stopCapture and the audio-route refresh, and before pttDown is cleared.
        service.queueCurrentVoiceNote()
        service._state.value = service._state.value.copy(
            pttDown = false,
            voiceLevel = 0f,
            event = "单次发言已到时，请重新按下说话",
        )
        service.abandonPttAudioFocus()
        service.refreshNotification()
    }
}
