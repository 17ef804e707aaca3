/*
 * Foreground service that holds the socket.io link to the push-to-talk server and turns each
 * socket event into a RadioUiState update. Socket callbacks hop onto serviceScope before touching
 * state; live audio goes straight to PttAudioEngine. Pressing talk goes live when the device is
 * connected and joined and the weak-network queue does not apply. Otherwise the speech is recorded
 * as a voice note that flushQueues later sends, either directly or after the user confirms. SOS,
 * presence, pings, remote config, update checks and diagnostics use the socket or a small HTTP
 * helper against the same server URL.
 */
package cn.symera.cpppt.service

import android.Manifest
import android.app.*
import android.content.*
import android.content.pm.PackageManager
import android.media.*
import android.media.session.MediaSession
import android.net.Uri
import android.os.*
import android.provider.Settings
import android.view.KeyEvent

import cn.symera.cpppt.R
import cn.symera.cpppt.data.*
import cn.symera.cpppt.diagnostics.CrashReporter

import io.socket.client.*

import java.io.*
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

import org.json.*

/** 前台对讲服务。socket 回调在 socket.io 自己的线程上到达，统一转到 [serviceScope]（主线程）里改状态。 */
class PttService : Service() {
    // Returns the service object itself, so binding clients call its methods directly.
    inner class LocalBinder : Binder() {
        fun service(): PttService = this@PttService
    }

    // receivedAt defaults to the monotonic time at construction, so the playback jitter wait
    // counts from arrival.
    class IncomingAudioFrame(
        val serverSeq: Long,
        val sampleRate: Int,
        val data: ByteArray,
        val receivedAt: Long = PttAudioEngine.nowMs(),
    )

    // One piece of a voice note. All packets of a note share noteId, sampleRate and createdAt, and
    // index/total let the receiver put them back in order.
    class VoicePacket(
        val noteId: String,
        val index: Int,
        val total: Int,
        val sampleRate: Int,
        val createdAt: Long,
        val data: ByteArray,
    )

    // Built only through packetsToVoiceNote, which rejects an empty list, so first() has a packet
    // to read.
    class VoiceNote(val packets: List<VoicePacket>) {
        val createdAt: Long get() = packets.first().createdAt
    }

    // Every UI-visible value lives here. Most writes copy the current value on the main thread;
    // the capture thread uses update so its change is atomic.
    internal val _state = MutableStateFlow(RadioUiState())
    val state: StateFlow<RadioUiState> = _state

    // Main.immediate runs launches made from the main thread without waiting a turn. SupervisorJob
    // keeps one failing child from cancelling the others.
    internal val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal var socket: Socket? = null
    internal lateinit var audio: PttAudioEngine
    internal lateinit var locationProvider: PttLocationProvider
    // Kept only in memory; queued notes and SOS alerts are lost if the process dies.
    internal val queuedVoiceNotes = ArrayDeque<VoiceNote>()
    internal val queuedSosAlerts = ArrayDeque<JSONObject>()
    internal var lastPingAt = 0L
    internal var lastPresenceLocationAt = 0L
    internal var currentSosId: String? = null
    internal var sosBroadcastJob: Job? = null
    // Makes repeated requestTalk or releaseTalk calls return early until the opposite call runs.
    internal var wantsTalk = false
    // Set in toggle mode after a media button starts talking, so the next accepted press releases
    // instead.
    internal var mediaButtonTalkLocked = false
    internal var talkDeniedAt = 0L
    internal var talkGrantedAt = 0L
    // Volatile because the audio engine writes it from its caller's thread and the diagnostics
    // upload reads it.
    @Volatile internal var lastAudioBlockedReason = ""
    internal var lastVoiceNoteFailedPackets = 0
    internal var lastTalkState = TalkState()
    internal var appForeground = false
    private val binder = LocalBinder()
    // All PCM captured during the current press. The capture thread writes it while the main
    // thread reads and resets it, always under synchronized(currentVoice).
    private val currentVoice = ByteArrayOutputStream()
    // Taken from the first frame written after a reset, so a note carries one rate for all its
    // data.
    @Volatile private var currentVoiceRate = 16_000
    // Read on the capture thread to decide whether each frame is also sent live.
    @Volatile private var recordingVoiceNote = false
    // Incremented for every live frame and never reset, so sequence numbers keep growing across
    // presses and reconnects.
    private var audioSeq = 0L
    private var focusRequest: AudioFocusRequest? = null
    private var mediaSession: MediaSession? = null
    private var wakeLock: PowerManager.WakeLock? = null
    internal var overlay: PttOverlay? = null
    // Looked up by resource name on first use; if the resource is missing, getString throws.
    private val serverUrl: String by lazy { getString(resources.getIdentifier("server_url", "string", packageName)) }
    private val versionCode: Long by lazy { packageManager.getPackageInfo(packageName, 0).longVersionCode }

    // The engine starts its playback thread here. The media session is made active so headset key
    // events reach onMediaButton.
    override fun onCreate() {
        super.onCreate()
        audio = PttAudioEngine(this)
        locationProvider = PttLocationProvider(this)
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL_ID, "对讲", NotificationManager.IMPORTANCE_LOW))
        _state.value = _state.value.copy(deviceBrand = Build.BRAND.orEmpty())
        mediaSession = MediaSession(this, "cpppt-ptt").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onMediaButtonEvent(intent: Intent): Boolean {
                    @Suppress("DEPRECATION")
                    val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return false
                    return onMediaButton(event)
                }
            })
            isActive = true
        }
        _state.value = _state.value.copy(mediaButtonReady = true)
        refreshAudioRoute()
        // Both loops end when onDestroy cancels serviceScope.
        serviceScope.launch {
            while (isActive) {
                delay(PING_INTERVAL_MS)
                ping()
            }
        }
        serviceScope.launch {
            while (isActive) {
                // The interval is read before each wait, so starting or ending an SOS changes the
                // period only after the current wait ends.
                delay(currentPresenceIntervalMs())
                sendPresence(false)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Posted on every start so the service is in the foreground before any connection work.
        startForeground(NOTIFICATION_ID, buildNotification())
        // A sticky restart delivers a null intent, which only re-posts the notification and does
        // not connect.
        if (intent?.action == ACTION_CONNECT && socket == null) connect()
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onDestroy() {
        // Cancelling the scope first stops the ping and presence loops and any queued handlers
        // before the socket is torn down.
        serviceScope.cancel()
        // Listeners are removed before disconnecting, so the disconnect does not run this
        // service's handlers.
        socket?.off()
        socket?.disconnect()
        audio.release()
        mediaSession?.release()
        wakeLock?.takeIf { it.isHeld }?.release()
        overlay?.hide()
        super.onDestroy()
    }


    fun connect() {
        // The old socket is detached and closed first, so two sockets never both feed state.
        socket?.off()
        socket?.disconnect()
        val s = IO.socket(serverUrl, IO.Options().apply { reconnection = true })
        s.on(Socket.EVENT_CONNECT) {
            serviceScope.launch {
                onSocketConnected()
                // Runs on every connect, reconnects included; the crash file is kept until an
                // upload succeeds.
                uploadLastCrash()
            }
        }
        s.on(Socket.EVENT_DISCONNECT) { serviceScope.launch { onSocketDisconnected() } }
        s.on(Socket.EVENT_CONNECT_ERROR) { serviceScope.launch(block = SocketConnectFailed(this)) }
        s.on("channels") { args -> serviceScope.launch(block = ChannelsLoaded(this, args)) }
        s.on("talk:state") { args -> serviceScope.launch { handleTalkStateUpdate(args) } }
        s.on("room:update") { args -> (args.firstOrNull() as? JSONObject)?.let { serviceScope.launch(block = TalkStateSync(this, it)) } }
        s.on("talk:timeout") { serviceScope.launch(block = TalkTimedOut(this)) }
        // Audio goes straight to the engine from the socket thread, without the main-thread hop. A
        // missing serverSeq becomes 0 and a missing sampleRate becomes 16000.
        s.on("audio") { args ->
            val meta = args.getOrNull(0) as? JSONObject
            val data = args.getOrNull(1) as? ByteArray
            if (meta != null && data != null) {
                audio.play(IncomingAudioFrame(meta.optLong("serverSeq"), meta.optInt("sampleRate", 16_000), data))
            }
        }
        // onVoiceNote runs on the socket thread and itself hops to the main scope for its state
        // change.
        s.on("voice-note") { args -> (args.firstOrNull() as? JSONObject)?.let { onVoiceNote(it) } }
        s.on("sos:alert") { args -> (args.firstOrNull() as? JSONObject)?.let { serviceScope.launch { handleSosAlert(it) } } }
        s.on("sos:ack") { args -> (args.firstOrNull() as? JSONObject)?.let { serviceScope.launch { handleSosAck(it) } } }
        s.on("sos:cleared") { args -> (args.firstOrNull() as? JSONObject)?.let { serviceScope.launch { handleSosCleared(it) } } }
        // Track updates without both coordinates are dropped before any state change.
        s.on("sos:track") { args ->
            val data = args.firstOrNull() as? JSONObject
            val location = data?.optJSONObject("location")?.toLocationPoint()
            if (location != null) serviceScope.launch { updateSosTrack(data, location) }
        }
        // Stored before connecting, so join and emits made from the connect handler find this
        // socket.
        socket = s
        _state.value = _state.value.copy(event = "正在连接服务器…")
        s.connect()
        refreshNotification()
    }

    internal fun join() {
        val current = _state.value
        val payload = JSONObject()
            .put("channelId", current.channel.id)
            .put("toneCode", current.toneCode)
            .put("accessCode", current.accessCode)
            .put("name", current.callSign)
        // Nothing is sent while disconnected. An ack carrying an "error" key is ignored, so joined
        // stays false.
        socket?.takeIf { it.connected() }?.emit("join", payload, Ack { args ->
            (args.firstOrNull() as? JSONObject)?.takeIf { !it.has("error") }?.let { serviceScope.launch(block = ChannelSwitched(it, this)) }
        })
    }

    // An unknown channel id is ignored.
    fun switchChannel(channelId: String) {
        val channel = _state.value.channels.firstOrNull { it.id == channelId } ?: return
        // Members and talk state are cleared before the join request, so the old channel's data is
        // not shown while waiting.
        _state.value = _state.value.copy(channel = channel, joined = false, members = emptyList(), talkState = TalkState())
        join()
    }

    fun setToneCode(code: String) {
        _state.value = _state.value.copy(toneCode = normalizeToneCode(code), joined = false)
        join()
    }

    fun setAccessCode(code: String) {
        _state.value = _state.value.copy(accessCode = normalizeAccessCode(code), joined = false)
        join()
    }

    // Keeps digits only, takes the first four and left-pads with zeros. Examples: "a12" becomes
    // "0012", "123456" becomes "1234", and an empty string becomes "0000".
    internal fun normalizeToneCode(code: String): String = code.filter { it.isDigit() }.take(4).padStart(4, '0')

    // Keeps ASCII letters and digits, upper-cases them and takes up to eight; nothing left gives
    // "0000". Example: "ab-c9" becomes "ABC9".
    internal fun normalizeAccessCode(code: String): String =
        code.filter { it.isLetterOrDigit() && it.code < 128 }.uppercase().take(8).ifEmpty { "0000" }

    private fun pairingText(): String {
        val s = _state.value
        return "对讲对频：频道 ${s.channel.name}（${s.channel.id}），对频码 ${s.toneCode}，接入码 ${s.accessCode}"
    }

    fun copyPairingText() {
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("对频信息", pairingText()))
        _state.value = _state.value.copy(event = "对频信息已复制")
    }

    fun sharePairingText() {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, pairingText())
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        startActivity(Intent.createChooser(send, "分享对频信息").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun setAppForeground(foreground: Boolean) {
        appForeground = foreground
        refreshNotification()
    }


    // name falls back to id, and defaultName falls back to name. Example: {"id":"7"} gives
    // Channel("7", "7", "7").
    internal fun toChannel(json: JSONObject): Channel {
        val id = json.optString("id")
        val name = json.optString("name", id)
        return Channel(id, name, json.optString("defaultName", name))
    }

    // A non-array value gives an empty list; entries that are not objects or have a blank id are
    // dropped.
    internal fun parseChannels(value: Any?): List<Channel> {
        return (value as? JSONArray).objects().map(::toChannel).filter { it.id.isNotBlank() }
    }

    // A null object means no one is talking; expiresAt is null when the key is missing or JSON
    // null.
    internal fun parseTalkState(json: JSONObject?): TalkState {
        json ?: return TalkState()
        return TalkState(
            active = json.optBoolean("active"),
            speakerId = json.optNullableString("speakerId"),
            speakerName = json.optNullableString("speakerName"),
            expiresAt = if (json.isNull("expiresAt")) null else json.optLong("expiresAt"),
        )
    }

    // Optional numbers stay null when absent, toneCode defaults to "0000", and a user without a
    // battery object counts as not charging.
    internal fun parseUsers(array: JSONArray?): List<RadioUser> {
        return array.objects().map { user ->
            val battery = user.optJSONObject("battery")
            val network = user.optJSONObject("network")
            RadioUser(
                id = user.optString("id"),
                name = user.optString("name"),
                channelId = user.optString("channelId"),
                toneCode = user.optString("toneCode", "0000"),
                speaking = user.optBoolean("speaking"),
                joinedAt = user.optNullableLong("joinedAt"),
                updatedAt = user.optNullableLong("updatedAt"),
                batteryLevel = battery?.optNullableLong("level")?.toInt(),
                batteryCharging = battery?.optBoolean("charging") ?: false,
                networkLevel = network?.optString("level").orEmpty(),
                networkScore = network?.optNullableLong("score")?.toInt(),
                latencyMs = network?.optNullableLong("latencyMs"),
                route = network?.optString("route").orEmpty(),
                mode = network?.optString("mode").orEmpty(),
                location = user.optJSONObject("location")?.toLocationPoint(),
                locationUpdatedAt = user.optNullableLong("locationUpdatedAt"),
            )
        }
    }

    // A missing responder name becomes a generic teammate label, status defaults to "received" and
    // createdAt defaults to now.
    internal fun JSONObject.toSosAck(): SosAck = SosAck(
        responderId = optString("responderId"),
        responderName = optString("responderName", "队友"),
        createdAt = optLong("createdAt", System.currentTimeMillis()),
        location = optJSONObject("location")?.toLocationPoint(),
        status = optString("status", "received"),
    )

    internal fun parseSosAcks(array: JSONArray?): List<SosAck> =
        array.objects().map { it.toSosAck() }

    // Points without both coordinates are dropped.
    internal fun parseLocationTrack(array: JSONArray?): List<LocationPoint> =
        array.objects().mapNotNull { it.toLocationPoint() }

    internal fun rememberTalkState(talk: TalkState) {
        lastTalkState = talk
    }


    fun requestTalk() {
        if (wantsTalk) return
        wantsTalk = true
        // Audio focus is taken and incoming playback muted before anything else, so incoming audio
        // is discarded while this device talks.
        requestPttAudioFocus()
        audio.setPlaybackMuted(true)
        currentVoice.reset()
        val current = _state.value
        // Live needs a connected socket and a joined channel, and must not be on a weak network
        // with auto-queue on. Example: connected and joined, with weakNetworkAutoQueue on and the
        // profile level at WEAK, records a voice note.
        val live = socket?.connected() == true && current.joined &&
            !(current.weakNetworkAutoQueue && current.networkProfile.level == WEAK)
        // Set before capture starts, so no frame of a note is ever emitted live.
        recordingVoiceNote = !live
        if (live) {
            // The live branch does not start capture here; the reply goes to TalkGranted, or to
            // OtherDeviceTalking when the reply is missing or ok is not true.
            socket?.emit("talk:request", JSONObject(), Ack { args ->
                val reply = args.firstOrNull() as? JSONObject
                if (reply?.optBoolean("ok") == true) {
                    serviceScope.launch(block = TalkGranted(this))
                } else {
                    serviceScope.launch(block = OtherDeviceTalking(this, arrayOf(reply)))
                }
            })
        } else {
            audio.startCapture()
            _state.value = current.copy(pttDown = true, event = "录制语音留言，联网后补发")
            refreshNotification()
        }
    }

    fun releaseTalk() {
        // Cleared even when not talking, so a stray release also resets toggle mode.
        mediaButtonTalkLocked = false
        if (!wantsTalk) return
        wantsTalk = false
        // Capture is stopped before the note is queued or the release is sent.
        audio.stopCapture()
        audio.setPlaybackMuted(false)
        // The mode chosen at press time decides whether the speech becomes a queued note or ends a
        // live turn.
        if (recordingVoiceNote) {
            queueCurrentVoiceNote()
        } else {
            socket?.emit("talk:release", JSONObject())
        }
        _state.value = _state.value.copy(pttDown = false, voiceLevel = 0f)
        abandonPttAudioFocus()
        refreshNotification()
    }

    /** Runs on the capture thread for every 20 ms frame. */
    internal fun onCaptureFrame(frame: ByteArray, sampleRate: Int, level: Float) {
        // Every frame is buffered even when live. In live mode the buffer is just discarded at the
        // next requestTalk.
        synchronized(currentVoice) {
            if (currentVoice.size() == 0) currentVoiceRate = sampleRate
            currentVoice.write(frame)
        }
        // Sent with an increasing seq only when not recording a note.
        if (!recordingVoiceNote) {
            socket?.emit("audio", JSONObject().put("seq", ++audioSeq).put("sampleRate", sampleRate), frame)
        }
        // update makes this change atomic against main-thread copies.
        _state.update { it.copy(voiceLevel = level) }
    }

    /** Speech that did not go out live becomes a note of ~1 s packets; at most 20 notes, the oldest dropped. */
    internal fun queueCurrentVoiceNote() {
        // Takes the buffer and its rate together and resets the buffer, all under the lock.
        val (pcm, rate) = synchronized(currentVoice) {
            (currentVoice.toByteArray() to currentVoiceRate).also { currentVoice.reset() }
        }
        recordingVoiceNote = false
        // rate × 2 bytes is one second of mono PCM16. Example: 2.5 s at 16 kHz is 80000 bytes,
        // which split into 32000, 32000 and 16000 bytes, so total is 3.
        val parts = pcm.split(rate * 2)
        val noteId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val packets = parts.mapIndexed { i, part -> VoicePacket(noteId, i, parts.size, rate, now, part) }
        // An empty recording yields no packets and returns before the queue or state is touched.
        val note = packetsToVoiceNote(packets) ?: return
        queuedVoiceNotes.addLast(note)
        // Beyond MAX_VOICE_NOTES the oldest notes are dropped.
        while (queuedVoiceNotes.size > MAX_VOICE_NOTES) queuedVoiceNotes.removeFirst()
        _state.value = _state.value.copy(queuedVoiceNotes = queuedVoiceNotes.size, event = "语音已缓存，共 ${queuedVoiceNotes.size} 条")
        refreshNotification()
    }

    internal fun packetsToVoiceNote(packets: List<VoicePacket>): VoiceNote? = packets.takeIf { it.isNotEmpty() }?.let(::VoiceNote)

    private fun onVoiceNote(data: JSONObject) {
        val chunks = data.optJSONArray("chunks") ?: return
        val rate = data.optInt("sampleRate", 16_000)
        val pcm = ByteArrayOutputStream()
        // Chunks that are not byte arrays are skipped.
        for (i in 0 until chunks.length()) (chunks.opt(i) as? ByteArray)?.let { pcm.write(it) }
        val bytes = pcm.toByteArray()
        val start = PttAudioEngine.nowMs()
        // Cut into 20 ms frames of rate/50 × 2 bytes (640 bytes at 16 kHz). All frames get
        // serverSeq 0 and a receivedAt 1 ms apart starting from now.
        bytes.split(rate / 50 * 2).forEachIndexed { i, frame -> audio.play(IncomingAudioFrame(0L, rate, frame, start + i)) }
        // The level covers the whole note, and the state change hops to the main scope.
        serviceScope.launch { setVoiceNoteReceivedState(PttAudioEngine.level(bytes)) }
    }

    private fun requestPttAudioFocus() {
        // Transient focus for voice use. The result of the request is not checked.
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build())
            .build()
        // Kept so that abandonPttAudioFocus releases exactly this request.
        focusRequest = request
        getSystemService(AudioManager::class.java).requestAudioFocus(request)
    }

    internal fun abandonPttAudioFocus() {
        focusRequest?.let { getSystemService(AudioManager::class.java).abandonAudioFocusRequest(it) }
        focusRequest = null
    }

    // Only sets the displayed route label, with priority wired, then USB, then Bluetooth, then
    // speaker; it does not change routing.
    internal fun refreshAudioRoute() {
        val outputs = getSystemService(AudioManager::class.java).getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }
        val route = when {
            outputs.any { it == AudioDeviceInfo.TYPE_WIRED_HEADSET || it == AudioDeviceInfo.TYPE_WIRED_HEADPHONES } -> "有线耳机"
            outputs.any { it == AudioDeviceInfo.TYPE_USB_HEADSET } -> "USB 耳机"
            outputs.any { it == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || it == AudioDeviceInfo.TYPE_BLE_HEADSET } -> "蓝牙耳机"
            else -> "扬声器"
        }
        _state.value = _state.value.copy(headsetState = route)
    }

    fun setAudioMode(mode: String) {
        // Takes effect when the next capture picks its sample rate.
        audio.mode = mode
        _state.value = _state.value.copy(audioMode = mode)
    }

    fun setHeadsetPttMode(mode: String) {
        _state.value = _state.value.copy(headsetPttMode = mode)
    }

    fun setMediaButtonTest(enabled: Boolean) {
        _state.value = _state.value.copy(mediaButtonTestActive = enabled)
    }

    fun setHeadsetCompatibilityMode(enabled: Boolean) {
        audio.compatibilityMode = enabled
        _state.value = _state.value.copy(headsetCompatibilityMode = enabled)
    }

    /** hold: down talks, up stops; toggle: each press flips. Compatibility mode takes every media key; the test only counts. */
    internal fun onMediaButton(event: KeyEvent): Boolean {
        // Every event is counted as raw before any filtering.
        val now = System.currentTimeMillis()
        var s = _state.value.copy(
            rawMediaButtonCount = _state.value.rawMediaButtonCount + 1,
            lastRawMediaButtonAt = now,
            lastRawMediaButtonName = KeyEvent.keyCodeToString(event.keyCode),
            lastRawMediaButtonCode = event.keyCode,
        )
        val keys = if (s.headsetCompatibilityMode) COMPAT_MEDIA_KEYS else MEDIA_KEYS
        val down = event.action == KeyEvent.ACTION_DOWN
        // Key repeats never count. In toggle mode only key-down counts, while hold mode counts
        // both down and up.
        val counts = event.keyCode in keys && event.repeatCount == 0 && (down || s.headsetPttMode == "hold")
        if (!counts) {
            _state.value = s.copy(ignoredMediaButtonCount = s.ignoredMediaButtonCount + 1)
            // Keys from the active set are still reported as handled when ignored, so the key-up
            // of a toggle press is consumed.
            return event.keyCode in keys
        }
        s = s.copy(acceptedMediaButtonCount = s.acceptedMediaButtonCount + 1, lastMediaButtonAt = now, lastMediaButtonName = s.lastRawMediaButtonName)
        // Test mode counts accepted presses but does not talk.
        if (s.mediaButtonTestActive) {
            _state.value = s
            return true
        }
        _state.value = s.copy(mediaCommandCount = s.mediaCommandCount + 1)
        when {
            // Toggle example: first accepted press calls requestTalk and sets the lock; the next
            // one calls releaseTalk, which clears it.
            s.headsetPttMode == "hold" -> if (down) requestTalk() else releaseTalk()
            mediaButtonTalkLocked -> releaseTalk()
            else -> {
                requestTalk()
                mediaButtonTalkLocked = true
            }
        }
        return true
    }


    // Skipped while disconnected.
    private fun ping() {
        val s = socket?.takeIf { it.connected() } ?: return
        val sentAt = System.currentTimeMillis()
        lastPingAt = sentAt
        // The send time is captured in the ack, so applyNetworkProbe can measure the round trip
        // from it.
        s.emit("ping", JSONObject().put("sentAt", sentAt), Ack { serviceScope.launch { applyNetworkProbe(sentAt) } })
    }

    // Being offline takes precedence over any stored latency; a null latency gives the default
    // profile.
    internal fun withNetworkProfile(state: RadioUiState): RadioUiState {
        val latency = state.latencyMs
        val now = System.currentTimeMillis()
        val profile = when {
            !state.connected -> NetworkProfile("离线", 0, "语音将缓存，联网后补发", now)
            latency == null -> NetworkProfile(updatedAt = now)
            // Integer division on the Long latency. Examples: 200 ms gives score 80, 900 ms gives
            // 80 − 30 = 50, and 2000 ms gives WEAK with score 20.
            latency <= 300 -> NetworkProfile("良好", (100 - latency / 10).toInt(), "实时对讲", now)
            latency <= 1_200 -> NetworkProfile("一般", (80 - latency / 30).toInt(), "可正常对讲", now)
            else -> NetworkProfile(WEAK, 20, "建议省流模式，语音自动缓存", now)
        }
        return state.copy(networkProfile = profile)
    }

    // Only acts when auto mode is on.
    internal fun autoTuneWeakNetwork(latency: Long) {
        if (!_state.value.weakNetworkAutoMode) return
        val mode = _state.value.audioMode
        // Above 1200 ms switches to weak mode, below 600 ms switches back; between the two the
        // mode stays, so it does not flip back and forth.
        when {
            latency > 1_200L && mode != "weak" -> setAudioMode("weak")
            latency < 600L && mode == "weak" -> setAudioMode("standard")
        }
    }

    internal fun flushQueues() {
        // Does nothing unless connected and joined.
        val s = socket?.takeIf { it.connected() && _state.value.joined } ?: return
        // All queued SOS alerts go out first, oldest first.
        while (queuedSosAlerts.isNotEmpty()) s.emit("sos", queuedSosAlerts.removeFirst())
        _state.value = _state.value.copy(queuedSosAlerts = 0, queuedVoiceNotes = queuedVoiceNotes.size)
        // Voice notes either wait for the user's confirmation or are resent at once.
        if (queuedVoiceNotes.isEmpty()) return
        if (_state.value.resendConfirmRequired) {
            _state.value = _state.value.copy(resendPendingConfirm = true, networkState = "待补发", event = "有 ${queuedVoiceNotes.size} 条缓存语音待补发")
            refreshNotification()
        } else {
            resendVoiceNotes()
        }
    }

    // Notes older than 30 minutes are dropped and counted. The remaining packets are flattened in
    // queue order. The queue is cleared before sending, so notes recorded during the resend go
    // into a fresh queue.
    private fun resendVoiceNotes() {
        if (_state.value.resendInProgress) return
        val now = System.currentTimeMillis()
        val expired = queuedVoiceNotes.count { now - it.createdAt > VOICE_NOTE_MAX_AGE_MS }
        queuedVoiceNotes.removeAll { now - it.createdAt > VOICE_NOTE_MAX_AGE_MS }
        val packets = queuedVoiceNotes.flatMap { it.packets }
        queuedVoiceNotes.clear()
        serviceScope.launch { flushVoiceNotes(packets, expired) }
    }

    // Returns false when disconnected, when the ack lacks ok:true, or when no ack arrives within
    // ACK_TIMEOUT_MS.
    internal suspend fun sendVoicePacketWithAck(packet: VoicePacket): Boolean {
        val s = socket?.takeIf { it.connected() } ?: return false
        val deferred = CompletableDeferred<Boolean>()
        val meta = JSONObject()
            .put("noteId", packet.noteId)
            .put("index", packet.index)
            .put("total", packet.total)
            .put("sampleRate", packet.sampleRate)
            .put("createdAt", packet.createdAt)
        // The ack completes the deferred from the socket thread; the caller only suspends on it.
        s.emit("voice-note:packet", meta, packet.data, Ack { args ->
            deferred.complete((args.firstOrNull() as? JSONObject)?.optBoolean("ok") == true)
        })
        return withTimeoutOrNull(ACK_TIMEOUT_MS) { awaitAck(deferred) } ?: false
    }

    // When not connected and joined, the notes stay queued after the prompt is cleared.
    fun confirmResend() {
        _state.value = _state.value.copy(resendPendingConfirm = false)
        if (socket?.connected() == true && _state.value.joined) resendVoiceNotes()
    }

    fun clearQueuedVoiceNotes() {
        queuedVoiceNotes.clear()
        _state.value = _state.value.copy(queuedVoiceNotes = 0, resendPendingConfirm = false, event = "已清空缓存语音")
    }

    fun clearQueuedSosAlerts() {
        queuedSosAlerts.clear()
        _state.value = _state.value.copy(queuedSosAlerts = 0, event = "已清空缓存 SOS")
    }

    fun setResendConfirmRequired(required: Boolean) {
        _state.value = _state.value.copy(resendConfirmRequired = required)
    }

    fun setWeakNetworkAutoQueue(enabled: Boolean) {
        _state.value = _state.value.copy(weakNetworkAutoQueue = enabled)
    }

    fun setWeakNetworkAutoMode(enabled: Boolean) {
        _state.value = _state.value.copy(weakNetworkAutoMode = enabled)
    }


    fun sendSos() {
        // Waits up to 3 s for a location before sending, and sends without a location key if none
        // comes.
        serviceScope.launch {
            val id = UUID.randomUUID().toString()
            val location = locationProvider.currentLocation(3_000L)
            val payload = JSONObject().put("id", id).put("message", "紧急呼叫")
            location?.let { payload.put("location", it.toJson()) }
            currentSosId = id
            // Offline or not joined, the alert is queued for flushQueues.
            val s = socket?.takeIf { it.connected() && _state.value.joined }
            if (s != null) {
                s.emit("sos", payload)
                _state.value = _state.value.copy(event = "SOS 已发出")
            } else {
                queuedSosAlerts.addLast(payload)
                _state.value = _state.value.copy(queuedSosAlerts = queuedSosAlerts.size, event = "SOS 已缓存，联网后发送")
            }
            // A new SOS ends the previous tracking loop.
            sosBroadcastJob?.cancel()
            sosBroadcastJob = launch {
                // The loop stops once clearSos or a later sendSos changes currentSosId. Each round
                // waits 10 s plus up to 3 s for a fix. Points taken while offline are discarded,
                // not queued.
                while (currentSosId == id) {
                    delay(SOS_TRACK_INTERVAL_MS)
                    val point = locationProvider.currentLocation(3_000L) ?: continue
                    socket?.takeIf { it.connected() && _state.value.joined }
                        ?.emit("sos:track", JSONObject().put("id", id).put("location", point.toJson()))
                }
            }
            refreshNotification()
        }
    }

    fun ackSos(eventId: String, state: String) {
        serviceScope.launch {
            val payload = JSONObject().put("id", eventId).put("status", state)
            // Waits up to 1.8 s for the responder's location and sends without it otherwise.
            locationProvider.currentLocation(1_800L)?.let { payload.put("location", it.toJson()) }
            socket?.emit("sos:ack", payload)
        }
    }

    fun clearSos(eventId: String, cancel: Boolean) {
        // Local tracking stops only when the cleared event is this device's own SOS.
        if (eventId == currentSosId) {
            currentSosId = null
            sosBroadcastJob?.cancel()
        }
        socket?.emit("sos:clear", JSONObject().put("id", eventId).put("cancel", cancel))
    }

    // Local only: hides the shown SOS without telling the server.
    fun dismissSos(eventId: String) {
        if (_state.value.activeSos?.id != eventId) return
        _state.value = _state.value.copy(activeSos = null, event = "已忽略该 SOS")
        refreshNotification()
    }

    fun setTeamLocationSharing(enabled: Boolean) {
        _state.value = _state.value.copy(teamLocationSharing = enabled)
        sendPresence(true)
    }

    // 10 s while an SOS is active, 30 s otherwise.
    internal fun currentPresenceIntervalMs(): Long = if (_state.value.activeSos != null) 10_000L else 30_000L

    internal fun sendPresence(forceTeamLocation: Boolean) {
        serviceScope.launch { buildAndSendPresence(_state.value, forceTeamLocation) }
    }

    internal fun readBatteryStatus(): JSONObject {
        // Registering a null receiver for this broadcast only returns its last intent.
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        // The level is scaled to percent, for example 45 of 50 gives 90; an unknown level becomes
        // JSON null. Full counts as charging.
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, 100)?.takeIf { it > 0 } ?: 100
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        return JSONObject()
            .put("level", if (level < 0) JSONObject.NULL else level * 100 / scale)
            .put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL)
    }


    fun setKeepAlive(enabled: Boolean) {
        if (enabled) {
            // One partial wake lock is created lazily and reused. It is acquired without a
            // timeout, so it is held until disabled or destroyed.
            val lock = wakeLock ?: getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cpppt:ptt").also { wakeLock = it }
            if (!lock.isHeld) lock.acquire()
        } else {
            wakeLock?.takeIf { it.isHeld }?.release()
        }
        _state.value = _state.value.copy(keepAliveEnabled = enabled)
        refreshNotification()
    }

    fun setFloatingWindow(enabled: Boolean) {
        // Without overlay permission the setting is forced off and the settings screen opened; the
        // user must enable it again after granting.
        if (enabled && !Settings.canDrawOverlays(this)) {
            _state.value = _state.value.copy(floatingWindowEnabled = false, event = "请先允许悬浮窗权限")
            openOverlaySettings()
            return
        }
        if (enabled) {
            (overlay ?: PttOverlay(this).also { overlay = it }).show()
        } else {
            overlay?.hide()
        }
        _state.value = _state.value.copy(floatingWindowEnabled = enabled)
    }

    fun openBatterySettings() {
        startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    fun openOverlaySettings() {
        startActivity(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }


    // A GET request, or a JSON POST when a body is given, run on the IO dispatcher with 5 s
    // connect and read timeouts. Callers wrap it in runCatching.
    private suspend fun http(path: String, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        (URL(serverUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).use { connection ->
            connection.connectTimeout = HTTP_TIMEOUT_MS
            connection.readTimeout = HTTP_TIMEOUT_MS
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Any non-2xx status throws; a 2xx body must parse as a JSON object or that throws
            // too.
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        }
    }

    // Missing arrays keep the defaults. Only the source orders and sample rates can be overridden,
    // and the channel orders always stay default.
    @Suppress("UNCHECKED_CAST")
    private suspend fun fetchRemoteConfig(): RemoteAppConfig {
        val json = http("/api/config")
        val audio = json.optJSONObject("audio") ?: JSONObject()
        fun <T> list(key: String, fallback: List<T>): List<T> =
            audio.optJSONArray(key)?.let { a -> List(a.length()) { a.get(it) as T } } ?: fallback
        val d = RemoteAudioConfig()
        return RemoteAppConfig(
            version = json.optInt("version", 1),
            minAndroidVersionCode = json.optInt("minAndroidVersionCode", 1),
            message = json.optString("message"),
            updatedAt = json.optString("updatedAt"),
            audio = d.copy(
                externalSourceOrder = list("externalSourceOrder", d.externalSourceOrder),
                bluetoothSourceOrder = list("bluetoothSourceOrder", d.bluetoothSourceOrder),
                defaultSourceOrder = list("defaultSourceOrder", d.defaultSourceOrder),
                externalSampleRates = list("externalSampleRates", d.externalSampleRates),
                defaultSampleRates = list("defaultSampleRates", d.defaultSampleRates),
            ),
        )
    }

    /** forceCurrent: a refresh the user (or a new connection) asked for, so its outcome is shown. */
    internal fun refreshRemoteConfig(forceCurrent: Boolean) {
        // Failures are passed on as a failed Result rather than thrown.
        serviceScope.launch { applyRemoteConfigResult(runCatching { fetchRemoteConfig() }, forceCurrent) }
    }

    internal fun applyRemoteConfig(config: RemoteAppConfig, showUi: Boolean) {
        // The engine uses the new audio config from its next startCapture.
        audio.config = config.audio
        _state.value = _state.value.copy(
            remoteConfigVersion = config.version,
            remoteConfigUpdatedAt = config.updatedAt,
            remoteConfigMessage = config.message,
            event = if (showUi) "已同步远程配置 v${config.version}" else _state.value.event,
        )
    }

    fun checkForUpdate() {
        _state.value = _state.value.copy(updateChecking = true)
        serviceScope.launch {
            // A missing "update" object gives null. A missing versionCode or apkUrl makes getInt
            // or getString throw, which becomes a failed result.
            val update = runCatching {
                http("/api/update?versionCode=$versionCode").optJSONObject("update")?.let { json ->
                    val notes = json.optJSONArray("notes")
                    AppUpdateInfo(
                        versionCode = json.getInt("versionCode"),
                        versionName = json.optString("versionName"),
                        title = json.optString("title"),
                        notes = (0 until (notes?.length() ?: 0)).map { notes!!.getString(it) },
                        apkUrl = json.getString("apkUrl"),
                        size = json.optLong("size"),
                        forceUpdate = json.optBoolean("forceUpdate"),
                    )
                }
            }
            // Config is fetched even when the update check failed.
            val config = runCatching<RemoteAppConfig?> { fetchRemoteConfig() }
            UpdateCheckResult(update, config, this@PttService).invoke(this)
        }
    }

    private fun diagnosticsJson(): JSONObject {
        val s = _state.value
        return JSONObject()
            .put("type", "diagnostics")
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}")
            .put("versionCode", versionCode)
            .put("channel", s.channel.id)
            .put("networkState", s.networkState)
            .put("latencyMs", s.latencyMs ?: JSONObject.NULL)
            .put("audioMode", s.audioMode)
            .put("headsetState", s.headsetState)
            .put("inputDevice", audio.inputName)
            .put("queuedVoiceNotes", s.queuedVoiceNotes)
            .put("lastVoiceNoteFailedPackets", lastVoiceNoteFailedPackets)
            .put("talkDeniedAt", talkDeniedAt)
            .put("lastAudioBlockedReason", lastAudioBlockedReason)
            .put("lastError", s.lastError)
    }

    fun uploadDiagnostics() {
        _state.value = _state.value.copy(diagnosticUploading = true)
        serviceScope.launch { applyDiagnosticsUpload(runCatching { http("/api/diagnostics", diagnosticsJson()).getString("id") }) }
    }

    private suspend fun uploadLastCrash() {
        val crash = CrashReporter.lastCrash(this) ?: return
        // The crash file is cleared only after a successful upload, so a failed upload is retried
        // on the next connect.
        runCatching { http("/api/diagnostics", diagnosticsJson().put("type", "crash").put("crash", crash)).getString("id") }
            .onSuccess { id ->
                CrashReporter.clear(this)
                applyLastCrashUpload(id)
            }
    }

    fun refreshServerStatus() {
        serviceScope.launch {
            val started = System.currentTimeMillis()
            // Latency here covers the whole HTTP round trip, including reading and parsing the
            // body.
            val status = runCatching { http("/api/status") }.fold(
                { json ->
                    ServerStatus(
                        ok = json.optBoolean("ok"),
                        users = json.optInt("users"),
                        rooms = json.optInt("rooms"),
                        latencyMs = System.currentTimeMillis() - started,
                        checkedAt = System.currentTimeMillis(),
                        message = "服务器正常",
                    )
                },
                { ServerStatus(checkedAt = System.currentTimeMillis(), message = "服务器不可达：${it.message}") },
            )
            refreshServerStatusState(status)
        }
    }


    fun runDeviceCheck() {
        serviceScope.launch {
            val s = _state.value
            val audioManager = getSystemService(AudioManager::class.java)
            val micGranted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            // The test recording is skipped while capture is running, because startCapture would
            // return early; in that case an active capture counts as a working microphone.
            val quality = if (micGranted && !audio.capturing) measureCapture() else null
            val playback = AudioTrack.getMinBufferSize(16_000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0
            val background = s.keepAliveEnabled || getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)
            val network = s.connected && s.joined
            // A full queue of MAX_VOICE_NOTES fails this check.
            val queue = queuedVoiceNotes.size < MAX_VOICE_NOTES
            val microphone = quality != null || audio.capturing
            // Six checks, each counted in the summary. The suggestion reports the first failing
            // one in the order microphone, network, background, queue, and playback or button
            // failures do not change it.
            val results = listOf(microphone, playback, s.mediaButtonReady, background, network, queue)
            val suggestion = when {
                !microphone -> "检查麦克风权限"
                !network -> "网络未连接"
                !background -> "建议开启后台保活"
                !queue -> "请补发或清空缓存"
                else -> "设备状态良好"
            }
            showDeviceCheck(
                DeviceCheck(
                    microphone = microphone,
                    playback = playback,
                    headsetButton = s.mediaButtonReady,
                    background = background,
                    network = network,
                    queue = queue,
                    summary = "体检完成：${results.count { it }}/${results.size} 项正常",
                    audioRoute = s.headsetState,
                    inputDevice = audio.inputName.ifEmpty { audio.rankedInputs().firstOrNull()?.productName?.toString() ?: "默认麦克风" },
                    inputCount = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).size,
                    outputCount = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).size,
                    captureQuality = quality ?: 0.0,
                    suggestion = suggestion,
                    checkedAt = System.currentTimeMillis(),
                ),
            )
        }
    }

    /** Records about half a second through the same engine and returns its RMS level, or null when nothing came. */
    private suspend fun measureCapture(): Double? {
        // Any leftover press audio is discarded, so only the test frames are measured.
        synchronized(currentVoice) { currentVoice.reset() }
        // Set so the test frames are buffered but never sent live.
        recordingVoiceNote = true
        audio.startCapture()
        delay(500)
        audio.stopCapture()
        recordingVoiceNote = false
        val pcm = synchronized(currentVoice) { currentVoice.toByteArray().also { currentVoice.reset() } }
        _state.update { it.copy(voiceLevel = 0f) }
        return if (pcm.isEmpty()) null else PttAudioEngine.level(pcm).toDouble()
    }


    private fun buildNotification(): Notification {
        val s = _state.value
        // A remote speaker's name takes priority over the last event, and a blank event shows the
        // idle text.
        val speaking = lastTalkState.takeIf { it.active }?.speakerName?.let { "$it 正在讲话" }
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_ptt)
            .setContentTitle("${s.channel.name} · ${s.networkState}")
            .setContentText(speaking ?: s.event.ifBlank { "对讲待命" })
            .setOngoing(true)
            .build()
    }

    internal fun refreshNotification() {
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification())
    }

    companion object {
        const val ACTION_CONNECT = "cn.symera.cpppt.CONNECT"
        private const val CHANNEL_ID = "ptt"
        private const val NOTIFICATION_ID = 1
        /**
         * Compared with networkProfile.level in requestTalk to decide whether speech is queued.
         */
        private const val WEAK = "弱网"
        internal const val MAX_VOICE_NOTES = 20
        /**
         * Queued notes older than this are dropped when resending.
         */
        private const val VOICE_NOTE_MAX_AGE_MS = 30 * 60_000L
        private const val ACK_TIMEOUT_MS = 5_000L
        private const val HTTP_TIMEOUT_MS = 5_000
        private const val PING_INTERVAL_MS = 5_000L
        private const val SOS_TRACK_INTERVAL_MS = 10_000L
        private val MEDIA_KEYS = setOf(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        /**
         * Compatibility mode also accepts play, pause, next, previous and stop as talk keys.
         */
        private val COMPAT_MEDIA_KEYS = MEDIA_KEYS + setOf(
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            KeyEvent.KEYCODE_MEDIA_STOP,
        )
    }
}

/**
 * Null when the key is missing or holds JSON null.
 */
internal fun JSONObject.optNullableString(key: String): String? = if (isNull(key)) null else optString(key)

/** isNull is also true for a missing key. */
private fun JSONObject.optNullableLong(key: String): Long? = if (isNull(key)) null else optLong(key)

/**
 * A null array gives an empty list, and entries that are not objects are skipped.
 */
private fun JSONArray?.objects(): List<JSONObject> = (0 until (this?.length() ?: 0)).mapNotNull { this!!.optJSONObject(it) }

/** Consecutive pieces of [size] bytes, the last one shorter. */
private fun ByteArray.split(size: Int): List<ByteArray> =
    (0 until (this.size + size - 1) / size).map { copyOfRange(it * size, minOf(this.size, (it + 1) * size)) }
