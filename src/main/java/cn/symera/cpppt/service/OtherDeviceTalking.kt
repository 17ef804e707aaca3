/*
 * Handles another device holding the floor by dropping this device's talk intent, stopping
 * capture, unmuting playback and showing who is talking.
 */
package cn.symera.cpppt.service

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class OtherDeviceTalking(
    private val service: PttService,
    private val args: Array<Any?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        service.wantsTalk = false
        service.mediaButtonTalkLocked = false
        service.talkDeniedAt = System.currentTimeMillis()
        service.audio.stopCapture()
        service.audio.setPlaybackMuted(false)
        // Without a "holder" object the event uses the fallback label, but a holder that lacks
        // "name" gives an empty name, because optString returns "" there.
        val holder = (args.firstOrNull() as? JSONObject)?.optJSONObject("holder")
        service._state.value = service._state.value.copy(
            pttDown = false,
            event = (holder?.optString("name") ?: "其他设备") + " 正在讲话",
        )
        service.refreshNotification()
    }
}
