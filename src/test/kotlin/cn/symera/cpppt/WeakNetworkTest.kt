/*
 * Covers the weak-network path. Speech made offline or on a weak link is queued as voice notes. It
 * is resent after reconnect and confirmation, and notes from another device are played. The probe
 * and flush functions are called directly to force a weak link and a failed resend.
 */
package cn.symera.cpppt

import android.os.Looper
import cn.symera.cpppt.service.PttService
import cn.symera.cpppt.service.applyNetworkProbe
import cn.symera.cpppt.service.flushVoiceNotes
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class WeakNetworkTest : AppTest() {
    // Waits until capture runs with a nonzero level, so some speech is recorded before release.
    private fun speakOffline() {
        host.service.requestTalk()
        host.waitFor { host.service.audio.capturing && state.voiceLevel > 0f }
        host.service.releaseTalk()
    }

    @Test
    fun speechWhileTheServerIsDownIsQueuedThenResentAfterConfirm() {
        StubServer.stop()
        host.waitFor { !state.connected }
        speakOffline()
        assertEquals(1, state.queuedVoiceNotes)
        StubServer.start()
        val peer = Peer()
        // After reconnecting, the queued note waits for confirmation instead of being sent at
        // once.
        host.waitFor(20_000) { state.resendPendingConfirm }
        assertEquals("待补发", state.networkState)
        // The button label carries the count of queued notes, here 1.
        host.click("确认重发 (1)")
        host.waitFor { state.event == "已补发语音" }
        assertTrue(peer.next("voice-note")[0].let { it as JSONObject }.getJSONArray("chunks").length() > 0)
        assertEquals(0, state.queuedVoiceNotes)
        assertTrue("a resend leaves the user's confirm setting on", state.resendConfirmRequired && !state.resendPendingConfirm)
        peer.close()
    }

    @Test
    fun aNoteFromAnotherDeviceIsPlayed() {
        val peer = Peer()
        val meta = JSONObject().put("noteId", "n1").put("index", 0).put("total", 1).put("sampleRate", 16000)
        // 3200 bytes of a nonzero value make playback raise the voice level.
        assertTrue(peer.call("voice-note:packet", meta, ByteArray(3200) { 0x40 }).getBoolean("ok"))
        host.waitFor { state.event == "收到补发语音" }
        assertTrue(state.voiceLevel > 0f)
        peer.close()
    }

    @Test
    fun probeMeasuresTheLinkAndAWeakOneTunesTheModeAndQueuesSpeech() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        host.waitFor { state.latencyMs != null }
        assertEquals("良好", state.networkProfile.level)
        // Simulates a ping answered 1500 ms later, which the probe rates weak and uses to switch
        // the audio mode to weak; speech is then queued even though the server is up.
        val sentAt = System.currentTimeMillis() - 1_500
        host.service.lastPingAt = sentAt
        host.service.applyNetworkProbe(sentAt)
        assertEquals("弱网" to "weak", state.networkProfile.level to state.audioMode)
        speakOffline()
        assertEquals(1, state.queuedVoiceNotes)
    }

    @Test
    fun anUnacknowledgedPacketStaysAtTheHeadAndTheQueueKeepsTwenty() {
        StubServer.stop()
        host.waitFor { !state.connected }
        // Twenty-one offline talks leave 20 notes, the queue's limit.
        repeat(21) { speakOffline() }
        assertEquals(20, state.queuedVoiceNotes)
        val packets = (0 until 3).map { PttService.VoicePacket("failed", it, 3, 16000, 0L, ByteArray(8)) }
        // Flushing these three packets fails with the server down, so this note stays at the head,
        // all 3 packets count as failed and the queue stays at 20.
        runBlocking { host.service.flushVoiceNotes(packets, 0) }
        assertEquals(20, host.service.queuedVoiceNotes.size)
        assertEquals(packets, host.service.queuedVoiceNotes.first().packets)
        assertEquals("补发失败，剩余语音已保留" to 3, state.event to host.service.lastVoiceNoteFailedPackets)
    }
}
