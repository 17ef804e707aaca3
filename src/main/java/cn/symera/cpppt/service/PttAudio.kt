/*
 * Picks an input device, source, sample rate and channel layout from the remote audio config, then
 * runs a capture thread that hands each 20 ms mono PCM16 frame to PttService.onCaptureFrame. A
 * separate daemon thread drains a priority queue of incoming frames into one AudioTrack, which is
 * recreated whenever the sample rate changes. The `record` field is both the active recorder and
 * the stop signal for its thread. The `running` field ends playback for good. The `incoming` queue
 * is the only state that several threads share under a lock.
 */
package cn.symera.cpppt.service

import android.media.*

import cn.symera.cpppt.audio.*
import cn.symera.cpppt.data.RemoteAudioConfig

import java.util.PriorityQueue

import kotlin.concurrent.thread
import kotlin.math.sqrt

// Capture (20 ms PCM16 mono frames to PttService) and playback (ordered by serverSeq into an AudioTrack).
internal class PttAudioEngine(private val service: PttService) {
    /**
     * Replaced by PttService.applyRemoteConfig and read only when startCapture begins, so a new
     * config affects the next capture, not the one already running.
     */
    @Volatile var config = RemoteAudioConfig()
    /**
     * Compared against "weak" and "hd" when the sample rate is ordered in startCapture.
     */
    @Volatile var mode = "standard"
    /**
     * When true, only a built-in microphone is considered as the input device.
     */
    @Volatile var compatibilityMode = false
    @Volatile var inputName = ""
        private set
    /**
     * The capture thread loops while this is still its own recorder, so clearing or replacing it
     * makes the thread stop and release that recorder.
     */
    @Volatile private var record: AudioRecord? = null
    @Volatile private var muted = false
    /**
     * Set false only by release, and the playback thread is never restarted afterwards.
     */
    @Volatile private var running = true
    /**
     * Written from the socket thread and from onVoiceNote, and drained by the playback thread;
     * every access is inside synchronized(incoming).
     */
    private val incoming = PriorityQueue(IncomingAudioThenByComparator(IncomingAudioServerSeqComparator()))
    /**
     * Used only on the playback thread; trackRate is the rate the current track was built for.
     */
    private var track: AudioTrack? = null
    private var trackRate = 0
    private val audioManager = service.getSystemService(AudioManager::class.java)

    init {
        thread(name = "ptt-playback", isDaemon = true) { playbackLoop() }
    }

    fun rankedInputs(): List<AudioDeviceInfo> = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
        .sortedWith(CandidateInputIdComparator(CandidateInputTypeFlagComparator(CandidateInputSecondaryTypeComparator(CandidateInputTypeComparator()))))

    fun startCapture() {
        if (record != null) return
        // In compatibility mode a device without a built-in mic gives null here, so no
        // preferredDevice is set and the platform's default input is used.
        val device = rankedInputs().let { inputs ->
            if (compatibilityMode) inputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC } else inputs.firstOrNull()
        }
        val route = device?.type
        // Wired or USB headsets use the external lists. Bluetooth changes only the source order
        // and keeps the default rates and channel order.
        val external = route == AudioDeviceInfo.TYPE_WIRED_HEADSET || route == AudioDeviceInfo.TYPE_USB_HEADSET
        val bluetooth = route == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || route == AudioDeviceInfo.TYPE_BLE_HEADSET
        val sources = when {
            external -> config.externalSourceOrder
            bluetooth -> config.bluetoothSourceOrder
            else -> config.defaultSourceOrder
        }
        val rates = if (external) config.externalSampleRates else config.defaultSampleRates
        // Rates whose minimum buffer size is not positive sort last. In "weak" mode lower rates
        // come first. Otherwise the position in the config list decides, except in "hd" mode,
        // where that key is constant. Example: mode "weak" with both 48000 and 16000 supported
        // puts 16000 ahead.
        val order = compareBy<Int> { AudioRecord.getMinBufferSize(it, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) <= 0 }
            .thenBy { if (mode == "weak") it else 0 }
            .thenBy { if (mode == "hd") 0 else rates.indexOf(it) }
        // Requires a non-empty rate list, because first() throws on an empty one.
        val rate = rates.sortedWith(PreferredRate48kComparator(order)).first()
        val channelOrder = if (external) config.externalChannelOrder else config.defaultChannelOrder
        val rec = try {
            // The rate is fixed at this point. Each configured source name that SOURCES knows is
            // tried with each channel count, and the first AudioRecord that initialises wins.
            // Unknown names are skipped.
            sources.mapNotNull { SOURCES[it] }.firstNotNullOfOrNull { source ->
                channelOrder.firstNotNullOfOrNull { channels -> open(source, rate, channels) }
            }
        } catch (e: SecurityException) {
            // A SecurityException, for example when microphone permission is missing, is treated
            // the same as no usable combination.
            null
        }
        if (rec == null) {
            // Stored for the diagnostics upload. `record` stays null, so capturing reports false.
            service.lastAudioBlockedReason = "麦克风不可用"
            return
        }
        if (device != null) rec.preferredDevice = device
        inputName = device?.productName?.toString() ?: "默认麦克风"
        // Assigned before the thread starts, so the loop condition holds on its first pass.
        record = rec
        val channels = rec.channelCount
        thread(name = "ptt-capture") {
            // rate/50 samples is 20 ms, at 2 bytes per sample per channel. Example: 48000 Hz
            // stereo gives 960 × 2 × 2 = 3840 bytes.
            val buffer = ByteArray(rate / 50 * 2 * channels)
            rec.startRecording()
            while (record === rec) {
                val read = rec.read(buffer, 0, buffer.size)
                // A negative read is an error code and ends the loop; a zero read is simply
                // retried.
                if (read < 0) break
                if (read == 0) continue
                // Stereo is mixed down to mono. Mono is copied so that the reused buffer is not
                // shared with the frame given to the service.
                val frame = if (channels == 2) downmix(buffer, read) else buffer.copyOf(read)
                service.onCaptureFrame(frame, rate, level(frame))
            }
            // Stop and release happen here on the capture thread, so stopCapture only clears the
            // field and does not wait for the thread.
            rec.stop()
            rec.release()
        }
    }

    /**
     * Returns null when the format is unsupported or the recorder fails to initialise, so the
     * caller moves on to the next source or channel combination.
     */
    @Suppress("MissingPermission")
    private fun open(source: Int, rate: Int, channels: Int): AudioRecord? {
        val mask = if (channels == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        val min = AudioRecord.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT)
        if (min <= 0) return null
        // The buffer is at least rate/5 × channels bytes, which is 100 ms of PCM16 audio, for
        // example 3200 bytes at 16 kHz mono.
        val rec = AudioRecord(source, rate, mask, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, rate / 5 * channels))
        if (rec.state == AudioRecord.STATE_INITIALIZED) return rec
        // A recorder that was constructed but not initialised is released here so its native
        // resources are not left open.
        rec.release()
        return null
    }

    fun stopCapture() {
        record = null
    }

    val capturing: Boolean get() = record != null

    fun setPlaybackMuted(muted: Boolean) {
        this.muted = muted
    }

    /**
     * Safe to call from any thread; the frame waits in the queue until playbackLoop takes it.
     */
    fun play(frame: PttService.IncomingAudioFrame) {
        synchronized(incoming) { incoming.add(frame) }
    }

    /**
     * Ends both the capture loop and the playback loop; the playback thread releases the track
     * when it exits.
     */
    fun release() {
        running = false
        record = null
    }

    // Frames wait JITTER_MS so that late ones are played in serverSeq order.
    private fun playbackLoop() {
        // A frame leaves the queue when it has waited JITTER_MS since receipt, or at once when
        // more than 8 frames are queued, so a backlog drains without extra delay. While muted,
        // frames are still dequeued and then discarded, so audio that arrives while the user talks
        // is lost rather than postponed.
        while (running) {
            val frame = synchronized(incoming) {
                // peek and poll happen under one lock, so the frame that was checked is the one
                // that gets removed.
                incoming.peek()?.takeIf { incoming.size > 8 || nowMs() - it.receivedAt >= JITTER_MS }?.also { incoming.poll() }
            }
            if (frame == null) {
                Thread.sleep(10)
                continue
            }
            if (muted) continue
            // The track is reused while the rate matches. A frame with a different rate rebuilds
            // the track. In stream mode, write blocks until the data fits, which paces this loop.
            val out = track?.takeIf { trackRate == frame.sampleRate } ?: createTrack(frame.sampleRate)
            out.write(frame.data, 0, frame.data.size)
        }
        track?.release()
    }

    /**
     * Releases any previous track, then builds a mono PCM16 voice track whose buffer is at least
     * rate/5 bytes (100 ms). It starts the track and records it together with its rate.
     */
    private fun createTrack(rate: Int): AudioTrack {
        track?.release()
        val min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        return AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(rate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(maxOf(min, rate / 5))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .also {
                it.play()
                track = it
                trackRate = rate
            }
    }

    companion object {
        const val JITTER_MS = 60L
        /**
         * Maps the source names used in the remote config to platform audio source constants;
         * names not listed here are ignored.
         */
        private val SOURCES = mapOf(
            "MIC" to MediaRecorder.AudioSource.MIC,
            "UNPROCESSED" to MediaRecorder.AudioSource.UNPROCESSED,
            "VOICE_RECOGNITION" to MediaRecorder.AudioSource.VOICE_RECOGNITION,
            "VOICE_COMMUNICATION" to MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            "CAMCORDER" to MediaRecorder.AudioSource.CAMCORDER,
        )

        /**
         * Monotonic milliseconds, not wall-clock time, so the jitter waits are unaffected when the
         * system clock changes.
         */
        fun nowMs(): Long = System.nanoTime() / 1_000_000

        /**
         * Reads length bytes of interleaved stereo and writes length/2 bytes of mono, each sample
         * being the average of left and right, written little-endian. Example: 3840 bytes become
         * 1920 bytes (960 samples). Trailing bytes that do not fill a whole stereo frame are
         * dropped.
         */
        private fun downmix(stereo: ByteArray, length: Int): ByteArray {
            val out = ByteArray(length / 2)
            for (i in 0 until length / 4) {
                val mixed = (stereo.sample(2 * i) + stereo.sample(2 * i + 1)) / 2
                out[2 * i] = mixed.toByte()
                out[2 * i + 1] = (mixed shr 8).toByte()
            }
            return out
        }

        /** The [i]th little-endian PCM16 sample. */
        private fun ByteArray.sample(i: Int): Int = (this[2 * i].toInt() and 0xff) or (this[2 * i + 1].toInt() shl 8)

        /** RMS of PCM16 samples, 0..1. */
        fun level(pcm: ByteArray): Float {
            // Input with less than one sample returns 0.
            if (pcm.size < 2) return 0f
            var sum = 0.0
            for (i in 0 until pcm.size / 2) {
                // Each sample is scaled by 1/32768 to the range -1..1; an odd trailing byte is
                // ignored.
                val sample = pcm.sample(i) / 32768.0
                sum += sample * sample
            }
            // Square root of the mean square. Example: every sample at 16384 gives 0.5.
            return sqrt(sum / (pcm.size / 2)).toFloat()
        }
    }
}
