/*
 * Checks push-to-talk from capture to playback. Touch and key presses start and stop talking, and
 * frames reach the peer in order. The peer's frames play in server order. Headset buttons and
 * audio routes decide how talking starts and at what rate. Playback is observed through the shadow
 * AudioTrack, whose listener records the first byte of each write. Tests fill frames with their
 * sequence number, so that byte shows the play order.
 */
package cn.symera.cpppt

import android.media.*
import android.view.KeyEvent
import cn.symera.cpppt.service.PttService
import java.util.Collections
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class TalkTest : PeerTest() {
    // Synchronized because the audio listener may add to it while the test thread reads it.
    private val played = Collections.synchronizedList(ArrayList<Byte>())

    @Before
    fun start() {
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> played.add(bytes[0]) }
    }

    @Test
    fun holdingThePttAreaTalksAndThePeerHearsTheFramesInOrder() {
        host.touch("按住说话", down = true)
        host.waitFor { state.pttDown && state.voiceLevel > 0f }
        // Talking requests transient audio focus, and releasing abandons it.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(host.app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.durationHint)
        val seqs = (1..3).map { (peer.next("audio")[0] as JSONObject).getLong("serverSeq") }
        // Only consecutiveness is checked: serverSeq values such as 7, 8, 9 map to 1, 2, 3.
        assertEquals(listOf(1L, 2L, 3L), seqs.map { it - seqs[0] + 1 })
        host.touch("按住说话", down = false)
        host.waitFor { !state.pttDown && !state.talkState.active }
        assertTrue(shadowOf(host.app.getSystemService(AudioManager::class.java)).lastAbandonedAudioFocusRequest != null)
    }

    @Test
    fun peerSpeechIsShownAndPlayedInServerOrder() {
        // The peer takes the floor first, so the device shows it as the speaker.
        assertTrue(peer.call("talk:request", JSONObject()).getBoolean("ok"))
        host.waitFor { state.talkState.active && state.talkState.speakerName == "peer" }
        for (b in 1..3) peer.socket.emit("audio", JSONObject().put("seq", b).put("sampleRate", 16000), ByteArray(640) { b.toByte() })
        host.waitFor { played.size >= 3 }
        assertEquals(listOf<Byte>(1, 2, 3), played.take(3))
        // Frames that arrive out of order are played by serverSeq.
        played.clear()
        // Feeds frames 6, 4, 5 straight into the player; hearing 4, 5, 6 shows reordering by
        // serverSeq.
        for (seq in listOf(6L, 4L, 5L)) host.service.audio.play(PttService.IncomingAudioFrame(seq, 16000, ByteArray(640) { seq.toByte() }))
        host.waitFor { played.size >= 3 }
        assertEquals(listOf<Byte>(4, 5, 6), played.take(3))
    }

    @Test
    fun aPressWhileAnotherDeviceTalksIsRefused() {
        peer.call("talk:request", JSONObject())
        // Volume down acts as the talk key and is refused while the peer holds the floor.
        host.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        host.waitFor { state.event == "peer 正在讲话" }
        assertTrue(!state.pttDown && !host.service.audio.capturing)
    }

    @Test
    fun aTalkPastTheLimitEndsByItself() {
        // Holding talk past the service's limit ends it within five seconds, and the speech is
        // kept as one queued voice note.
        host.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        host.waitFor { state.pttDown }
        host.waitFor(5_000) { state.event == "单次发言已到时，请重新按下说话" }
        assertTrue(!state.pttDown && !host.service.audio.capturing)
        assertEquals(1, state.queuedVoiceNotes)
    }

    @Test
    fun headsetButtonHoldsTogglesOrOnlyCounts() {
        fun press(action: Int, code: Int = KeyEvent.KEYCODE_HEADSETHOOK) = host.service.onMediaButton(KeyEvent(action, code))
        press(KeyEvent.ACTION_DOWN)
        press(KeyEvent.ACTION_UP)
        // The default mode is toggle: a full press starts talk and the next down stops it.
        assertTrue("toggle: a press starts talking", host.service.wantsTalk)
        press(KeyEvent.ACTION_DOWN)
        assertTrue("toggle: the next press stops", !host.service.wantsTalk)
        host.service.setHeadsetPttMode("hold")
        press(KeyEvent.ACTION_DOWN)
        assertTrue(host.service.wantsTalk)
        press(KeyEvent.ACTION_UP)
        assertTrue(!host.service.wantsTalk)
        // In test mode presses are only counted, so neither press below changes wantsTalk.
        host.service.setMediaButtonTest(true)
        press(KeyEvent.ACTION_DOWN)
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)
        assertTrue(!host.service.wantsTalk)
        // Seven press calls reach onMediaButton in this test, matching the raw count; 5 accepted
        // plus 2 ignored split them.
        assertEquals(listOf(7L, 5L, 2L, 4L), listOf(state.rawMediaButtonCount, state.acceptedMediaButtonCount, state.ignoredMediaButtonCount, state.mediaCommandCount))
    }

    @Test
    fun microphoneFollowsTheHeadsetAndTheModes() {
        val audioManager = shadowOf(host.app.getSystemService(AudioManager::class.java))
        audioManager.setInputDevices(listOf(AudioDeviceInfo.TYPE_BUILTIN_MIC, AudioDeviceInfo.TYPE_WIRED_HEADSET).map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        audioManager.setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()))
        host.service.refreshAudioRoute()
        assertEquals("有线耳机", state.headsetState)
        // Starts talk, waits for one frame sent at the expected rate, then stops and waits for the
        // floor to clear.
        fun talksAt(rate: Int) {
            host.service.requestTalk()
            host.waitFor { host.service.audio.capturing }
            peer.next("audio") { it.getInt("sampleRate") == rate }
            host.service.releaseTalk()
            host.waitFor { !state.talkState.active }
        }
        talksAt(48000) // the headset's list starts at 48 kHz
        host.service.setHeadsetCompatibilityMode(true)
        talksAt(16000) // compatibility mode takes the built-in mic
        // Weak audio mode drops the capture rate to 8 kHz.
        host.service.setAudioMode("weak")
        talksAt(8000)
    }
}
