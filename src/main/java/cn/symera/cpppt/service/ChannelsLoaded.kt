/*
 * Replaces the stored channel list with the one parsed from the first event argument.
 */
package cn.symera.cpppt.service

import kotlinx.coroutines.CoroutineScope

internal class ChannelsLoaded(
    private val service: PttService,
    private val args: Array<Any?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val channels = service.parseChannels(args.firstOrNull())
        // An empty parse leaves the current list untouched.
        if (channels.isNotEmpty()) {
            service._state.value = service._state.value.copy(channels = channels)
        }
    }
}
