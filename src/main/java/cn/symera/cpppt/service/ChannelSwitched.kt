/*
 * Applies a channel-switch payload to the shared service state: it merges the payload's channel,
 * codes, talk state and users over the current state and marks it joined, then announces presence,
 * drains queues and refreshes the notification.
 */
package cn.symera.cpppt.service

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class ChannelSwitched(
    private val data: JSONObject,
    private val service: PttService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A missing "channel" object keeps the current channel, and the two codes likewise default
        // to their current values before normalization.
        val channel = data.optJSONObject("channel")?.let(service::toChannel) ?: service._state.value.channel
        val self = data.optJSONObject("self")
        val toneCode = service.normalizeToneCode(data.optString("toneCode", service._state.value.toneCode))
        val accessCode = service.normalizeAccessCode(data.optString("accessCode", service._state.value.accessCode))
        // An absent "self" clears selfId, and networkState takes the first label while either
        // queue still holds items.
        service._state.value = service._state.value.copy(
            channel = channel,
            selfId = self?.optString("id").orEmpty(),
            toneCode = toneCode,
            accessCode = accessCode,
            talkState = service.parseTalkState(data.optJSONObject("talkState")),
            members = service.parseUsers(data.optJSONArray("users")),
            joined = true,
            networkState = "补发中".takeIf { service.queuedVoiceNotes.isNotEmpty() || service.queuedSosAlerts.isNotEmpty() } ?: "实时",
            event = "已切到 ${channel.name} · ${if (toneCode == "0000" && accessCode == "0000") "公开频道" else "对频密码已启用"}",
        )
        // These run after the state update, so anything they read already sees the new channel and
        // joined.
        service.sendPresence(true)
        service.flushQueues()
        service.refreshNotification()
    }
}
