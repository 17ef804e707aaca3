/*
 * Launches the app and checks connecting, joining, switching channels and code-gated pairing
 * against the test server and extra peers. The launch test also prints the radio screen's texts
 * and saves a screenshot. The other tests reuse the running service: they stop and restart the
 * server, or add peers on chosen channels and codes.
 */
package cn.symera.cpppt

import android.content.ClipboardManager
import android.content.Intent
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAndChannelsTest : AppTest() {
    /** Also the start command: prints what the radio screen shows and saves it as target/start.png. */
    @Test
    fun launchConnectsJoinsAndShowsTheRadioScreen() {
        // Waits until the channel label is on screen and the network state reads 实时 before reading
        // the screen.
        host.waitFor { "CH 01" in host.texts().joinToString() && state.networkState == "实时" }
        val texts = host.texts()
        println("Radio screen: " + texts.joinToString(" | "))
        println("Screenshot: " + host.screenshot("start").absolutePath)
        for (label in listOf("CH 01", "实时", "按住说话", "SOS", "重新连接")) assertTrue(label, texts.any { label in it })
        assertTrue(state.connected && state.selfId.isNotBlank())
        val notification = shadowOf(host.service).lastForegroundNotification
        assertEquals(R.drawable.ic_stat_ptt, notification.smallIcon.resId)
    }

    @Test
    fun reconnectButtonLostServerAndItsReturn() {
        val firstId = state.selfId
        host.click("重新连接")
        // Reconnecting gives the device a new selfId once it has rejoined.
        host.waitFor { state.joined && state.selfId != firstId }
        StubServer.stop()
        // Either event may come first depending on timing; the wait after the assertion requires
        // the failure one.
        host.waitFor { state.event == "连接断开，自动重连中" || state.event == "连接失败，继续重试" }
        assertEquals(false, state.connected)
        host.waitFor { state.event == "连接失败，继续重试" }
        assertEquals("Socket 连接失败", state.lastError)
        StubServer.start()
        // Reconnecting after the restart is given up to 20 seconds.
        host.waitFor(20_000) { state.connected && state.joined }
    }

    @Test
    fun tappingAChannelSwitchesThroughTheServer() {
        val peer = Peer("ch-03")
        host.click("CH 03")
        host.waitFor { state.channel.id == "ch-03" && state.joined }
        assertEquals("已切到 CH 03 · 公开频道", state.event)
        // The new channel's members are exactly this device and the peer already there.
        assertEquals(setOf(state.selfId, peer.self.getString("id")), state.members.map { it.id }.toSet())
        assertEquals(10, state.channels.size)
        peer.close()
    }

    @Test
    fun codesAreNormalizedAndOnlyMatchingDevicesMeet() {
        // The peer joins with tone 0042 and access AB12; the device's "42" is padded to 0042 and
        // "ab-12" becomes AB12, so the two meet.
        val peer = Peer("ch-01", "0042", "AB12")
        host.service.setToneCode("42")
        host.service.setAccessCode("ab-12")
        host.waitFor { state.joined && state.members.size == 2 }
        assertEquals("0042" to "AB12", state.toneCode to state.accessCode)
        assertEquals("已切到 CH 01 · 对频密码已启用", state.event)
        // An empty tone code falls back to 0000, which no longer matches the peer, so the device
        // is left alone.
        host.service.setToneCode("")
        host.waitFor { state.joined && state.members.size == 1 }
        assertEquals("0000", state.toneCode)
        peer.close()
    }

    @Test
    fun pairingTextIsCopiedAndShared() {
        host.service.setAccessCode("77")
        host.waitFor { state.joined }
        host.service.copyPairingText()
        val clip = host.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The pairing text holds the channel, the default tone 0000 and the access code.
        assertTrue(clip, "CH 01" in clip && "0000" in clip && "77" in clip)
        host.service.sharePairingText()
        val chooser = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a send intent whose text equals the copied pairing text.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(clip, send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
