/*
 * Runs the app end to end under Robolectric against a Node socket.io server that is started once
 * per JVM. StubServer launches that server and keeps its Process in the system properties. AppTest
 * starts the server and builds an AppHost before each test. AppHost grants permissions, creates
 * and binds PttService, launches MainActivity, delivers the start command and waits until the
 * service has joined. It then reads and drives the Compose UI through its semantics tree, running
 * the main looper around each step. PeerTest adds a Peer client that queues every event it hears.
 */
package cn.symera.cpppt

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.graphics.*
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import cn.symera.cpppt.service.PttService
import io.socket.client.*
import java.util.concurrent.*
import org.json.JSONObject
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Stand-in server from stubs/, one per JVM (kept in the system properties, which every sandbox shares), on the port server_url names. */
object StubServer {
    /**
     * Read afresh on each access, so a server started from another sandbox's copy of this object
     * is still seen; it is null before the first start.
     */
    private val process get() = System.getProperties()["cpppt.stub"] as Process?

    fun start() {
        // A live process means an earlier test already started the server, so that server is
        // reused instead of a second one being started on the same port.
        if (process?.isAlive == true) return
        val builder = ProcessBuilder("node", "stubs/server.js").redirectErrorStream(true)
        builder.environment()["TALK_LIMIT_MS"] = "1500"
        val started = builder.start()
        // Blocks until the server prints its first line and fails unless that line begins with
        // listening, so no test runs before the port is open; later output is never read.
        check(started.inputStream.bufferedReader().readLine()?.startsWith("listening") == true)
        System.getProperties()["cpppt.stub"] = started
    }

    /**
     * The property still holds the dead process afterwards, and start treats it as not alive and
     * replaces it.
     */
    fun stop() {
        process?.destroy()
        process?.waitFor()
    }
}

/** Each test: the stand-in server running and a fresh start of the app. */
abstract class AppTest {
    lateinit var host: AppHost
    val state get() = host.service.state.value

    @org.junit.Before
    fun startApp() {
        // The server comes first because the AppHost constructor blocks until the service has
        // joined a channel.
        StubServer.start()
        host = AppHost()
    }

    @org.junit.After
    fun closeApp() {
        host.close()
    }
}

/** Each test: the app and a second device ([peer]) together in CH 01. */
abstract class PeerTest : AppTest() {
    lateinit var peer: Peer

    @org.junit.Before
    fun joinPeer() {
        peer = Peer()
        // Waits until the app's room lists both itself and the peer.
        host.waitFor { state.members.size == 2 }
    }

    @org.junit.After
    fun closePeer() {
        peer.close()
    }
}

/** Android's part of a start: the user grants the permissions, the launcher opens MainActivity, the system starts and binds PttService. */
class AppHost {
    val app = RuntimeEnvironment.getApplication()
    val service: PttService
    val activity: MainActivity
    val controller: ActivityController<MainActivity>
    private val serviceController: org.robolectric.android.controller.ServiceController<PttService>

    init {
        // The microphone gives 20 ms of a loud square wave per read, at the pace a real one does.
        org.robolectric.shadows.ShadowAudioRecord.setSourceProvider {
            object : org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(20)
                    // Bytes fall into runs of 40 counted from the array start, not from offset:
                    // indices 0–39 get 0x40, indices 40–79 get 0, and so on.
                    for (i in offset until offset + size) data[i] = if ((i / 40) % 2 == 0) 0x40 else 0x00
                    return size
                }
            }
        }
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
        )
        // The service is created by hand and its binder is registered, so when MainActivity binds
        // PttService it receives this same instance.
        serviceController = Robolectric.buildService(PttService::class.java).create()
        service = serviceController.get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PttService::class.java), service.onBind(Intent()))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        activity = controller.get()
        idle()
        val started = shadowOf(app).nextStartedService
        // Robolectric does not call onStartCommand on its own, so the intent the activity recorded
        // is delivered here with flags 0 and start id 1.
        serviceController.withIntent(started).startCommand(0, 1)
        waitFor { service.state.value.joined }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 20 ms and runs the looper between polls so main-thread work can progress. After
     * 8 s it fails and shows the service state in the message. A final idle flushes the work that
     * the change it saw has triggered.
     */
    fun waitFor(timeoutMs: Long = 8_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; state: ${service.state.value}" }
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    private fun root(): SemanticsNode {
        val compose = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        return (compose.getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode
    }

    /**
     * Depth-first, parent before children, so first returns the earliest matching node in tree
     * order.
     */
    private fun nodes(node: SemanticsNode = root()): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()

    fun texts(): List<String> {
        idle()
        return nodes().map { it.text() }.filter { it.isNotBlank() }
    }

    /** Taps the first clickable node whose text contains [label]. */
    fun click(label: String) {
        idle()
        // Throws when no clickable node matches; the match is on a substring, so a label of Talk
        // also matches Talking.
        val node = nodes().first { label in it.text() && it.config.getOrNull(SemanticsActions.OnClick) != null }
        node.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Touches (down, or up when [down] is false) the centre of the node showing [label], as a finger does. */
    fun touch(label: String, down: Boolean) {
        idle()
        val bounds = nodes().first { label in it.text() }.boundsInWindow
        val compose = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val action = if (down) android.view.MotionEvent.ACTION_DOWN else android.view.MotionEvent.ACTION_UP
        val now = android.os.SystemClock.uptimeMillis()
        compose.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, bounds.center.x, bounds.center.y, 0))
        idle()
    }

    fun screenshot(name: String): java.io.File {
        idle()
        val view = activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from getting a zero size when the decor view has not
        // been laid out.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return java.io.File("target/$name.png").also { file -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    fun close() {
        controller.pause().stop().destroy()
        serviceController.destroy()
    }
}

/** Another device in the channel: a raw socket.io client doing what the app does; listeners only queue. */
class Peer(channelId: String = "ch-01", toneCode: String = "0000", accessCode: String = "0000", name: String = "peer") {
    val socket: Socket = IO.socket("http://127.0.0.1:3901")
    /**
     * Only the events listed below get a queue; next throws for any other event.
     */
    private val queues = HashMap<String, LinkedBlockingQueue<Array<Any?>>>()
    val self: JSONObject

    init {
        for (event in listOf("room:update", "talk:state", "audio", "voice-note", "sos:alert", "sos:ack", "sos:track", "sos:cleared")) {
            val queue = LinkedBlockingQueue<Array<Any?>>().also { queues[event] = it }
            socket.on(event) { args -> queue.add(args) }
        }
        socket.connect()
        self = call("join", JSONObject().put("channelId", channelId).put("toneCode", toneCode).put("accessCode", accessCode).put("name", name))
            .getJSONObject("self")
    }

    fun call(event: String, vararg args: Any): JSONObject {
        val reply = LinkedBlockingQueue<JSONObject>()
        // The Ack runs on the socket's thread, so the reply crosses threads through a blocking
        // queue.
        socket.emit(event, *args, Ack { reply.add(it[0] as JSONObject) })
        // A missing reply makes poll return null after 5 s, and !! turns that null into a
        // NullPointerException.
        return reply.poll(5, TimeUnit.SECONDS)!!
    }

    /** The next [event] whose first argument satisfies [match], within 5 s. */
    fun next(event: String, match: (JSONObject) -> Boolean = { true }): Array<Any?> {
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            // Each poll waits only for the time left, so skipped events do not extend the 5 s
            // deadline; events that fail match are consumed and lost.
            val args = queues.getValue(event).poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                ?: throw AssertionError("no $event")
            if (match(args[0] as JSONObject)) return args
        }
    }

    fun close() = socket.close()
}
