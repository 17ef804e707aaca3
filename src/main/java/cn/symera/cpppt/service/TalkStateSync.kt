/*
 * Copies the talk state and member list from a server payload into the service state.
 */
package cn.symera.cpppt.service

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class TalkStateSync(
    private val service: PttService,
    private val data: JSONObject,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val talkState = service.parseTalkState(data.optJSONObject("talkState"))
        // Gets the same parsed object that is then stored, and is called before the state update.
        service.rememberTalkState(talkState)
        service._state.value = service._state.value.copy(
            talkState = talkState,
            members = service.parseUsers(data.optJSONArray("users")),
        )
    }
}
