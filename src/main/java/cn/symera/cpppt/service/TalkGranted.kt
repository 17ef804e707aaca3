/*
 * Handles a talk grant by recording the grant time, clearing the blocked-audio reason and setting
 * pttDown.
 */
package cn.symera.cpppt.service

import kotlinx.coroutines.CoroutineScope

internal class TalkGranted(
    private val service: PttService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        service.talkGrantedAt = System.currentTimeMillis()
        service.lastAudioBlockedReason = ""
        service._state.value = service._state.value.copy(
            pttDown = true,
            event = "发言中",
        )
        // Capture starts only while wantsTalk is set; otherwise the state still shows pttDown but
        // no audio is recorded.
        if (service.wantsTalk) {
            service.audio.startCapture()
        }
        service.refreshNotification()
    }
}
