/*
 * Exercises SOS and team features against a peer client on the same test server, with locations
 * fed through the shadow LocationManager. Each test starts from a GPS fix at 39.9, 116.4. The
 * own-SOS test follows an alert from sending, through acks and track updates, to clearing. Others
 * cover an incoming SOS, the service's handler rules, offline queueing and the team list.
 */
package cn.symera.cpppt

import android.content.Intent
import android.location.*
import android.os.Looper
import cn.symera.cpppt.service.*
import cn.symera.cpppt.data.LocationPoint
import java.time.Duration
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SosTeamTest : PeerTest() {

    /**
     * Enables the GPS provider and pushes one fix stamped with the current time, which becomes the
     * device's location.
     */
    private fun moveTo(latitude: Double, longitude: Double) {
        val manager = shadowOf(host.app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        })
    }

    private fun location(latitude: Double, longitude: Double) = JSONObject().put("latitude", latitude).put("longitude", longitude)

    @Before
    fun start() = moveTo(39.9, 116.4)

    @Test
    fun ownSosReachesThePeerGetsOneAckPerResponderATrackAndEnds() {
        host.click("SOS")
        host.waitFor { state.activeSos?.userId == state.selfId }
        // Takes the first alert whose user is this device; its location must be the fix set before
        // the test.
        val alert = peer.next("sos:alert") { it.getJSONObject("user").getString("id") == state.selfId }[0] as JSONObject
        assertEquals(39.9, alert.getJSONObject("location").getDouble("latitude"), 1e-9)
        val id = alert.getString("id")
        // The same peer acks twice, so the SOS keeps one entry for that responder, updated to the
        // later status, and ackCount stays 1.
        peer.socket.emit("sos:ack", JSONObject().put("id", id).put("status", "coming"))
        peer.socket.emit("sos:ack", JSONObject().put("id", id).put("status", "received"))
        host.waitFor { state.activeSos!!.acks.singleOrNull()?.status == "received" }
        assertEquals(1, state.activeSos!!.ackCount)
        // Advances the main looper 11 seconds before the second fix; the track assertion below
        // depends on that gap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        moveTo(39.91, 116.41)
        host.waitFor { state.activeSos!!.track.size >= 2 }
        assertEquals(39.91, state.activeSos!!.track.last().latitude, 1e-9)
        host.click("结束 SOS")
        host.waitFor { state.activeSos == null }
        assertNull(host.service.currentSosId)
        // Ending one's own SOS sends sos:cleared with cancel false.
        assertFalse(peer.next("sos:cleared")[0].let { it as JSONObject }.getBoolean("cancel"))
    }

    @Test
    fun anotherDevicesSosShowsInRescueModeIsAckedAndOpensTheMap() {
        // The peer raises an SOS at 39.9087, 116.3975; the map link checked below carries it
        // converted and longitude first, as 116.4037,39.9101.
        peer.call("sos", JSONObject().put("id", "p1").put("message", "help").put("location", location(39.9087, 116.3975)))
        host.waitFor { state.activeSos?.id == "p1" }
        host.click("救援")
        assertTrue(host.texts().any { "SOS · peer" in it })
        host.click("收到")
        assertEquals(state.selfId, (peer.next("sos:ack")[0] as JSONObject).getString("responderId"))
        host.waitFor { state.activeSos!!.acks.any { it.responderId == state.selfId } }
        host.click("地图")
        val uri = shadowOf(host.app).nextStartedActivity.data.toString()
        assertTrue(uri, uri.startsWith("https://uri.amap.com/navigation?to=116.4037") && ",39.9101" in uri)
        host.click("忽略")
        assertNull(state.activeSos)
    }

    @Test
    fun handlerRules() {
        host.service.sendSos()
        host.waitFor { state.activeSos?.userId == state.selfId }
        val own = host.service.currentSosId
        peer.call("sos", JSONObject().put("id", "p2"))
        host.waitFor { state.activeSos?.id == "p2" }
        // A track update for an id that is not the active SOS leaves its track empty.
        host.service.updateSosTrack(JSONObject().put("id", "other"), LocationPoint(1.0, 2.0))
        assertTrue("a track for another id is ignored", state.activeSos!!.track.isEmpty())
        host.service.handleSosCleared(JSONObject().put("id", "p2"))
        assertNull(state.activeSos)
        assertEquals("clearing another's SOS leaves one's own broadcast", own, host.service.currentSosId)
        assertTrue(host.service.sosBroadcastJob!!.isActive)
        // A point far outside the area the coordinate conversion shifts comes back unchanged.
        assertEquals(51.5 to -0.1, wgs84ToGcj02(51.5, -0.1))
    }

    @Test
    fun offlineSosIsQueuedAndSentOnReturn() {
        StubServer.stop()
        host.waitFor { !state.connected }
        host.service.sendSos()
        host.waitFor { state.queuedSosAlerts == 1 }
        StubServer.start()
        // A new peer joins after the restart so it can see the queued alert once it is sent.
        val other = Peer()
        host.waitFor(20_000) { state.queuedSosAlerts == 0 && state.activeSos != null }
        other.next("sos:alert")
        other.close()
    }

    @Test
    fun teamTabListsMembersWithBatteryAndDistance() {
        // The peer reports 55% battery and a fix 0.02 degrees north of this device, about 2.2 km
        // away, so its row must also show the beyond-800-metre note.
        peer.socket.emit("presence", JSONObject().put("battery", JSONObject().put("level", 55)).put("location", location(39.92, 116.4)))
        host.waitFor { state.members.any { it.batteryLevel == 55 } && state.members.first { it.id == state.selfId }.location != null }
        host.click("车队")
        val peerRow = host.texts().joinToString("\n")
        assertTrue(peerRow, "电量 55%" in peerRow && "2.2 km" in peerRow && "超出 800 米" in peerRow)
        host.click("地图")
        assertTrue(shadowOf(host.app).nextStartedActivity.data.toString().startsWith("https://uri.amap.com/navigation?to=116.40"))
    }
}
