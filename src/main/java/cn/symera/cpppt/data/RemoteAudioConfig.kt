package cn.symera.cpppt.data

/**
 * 远程可调的麦克风优化配置。
 */
data class RemoteAudioConfig(
    val externalSourceOrder: List<String> = listOf("MIC", "UNPROCESSED", "VOICE_RECOGNITION", "VOICE_COMMUNICATION", "CAMCORDER"),
    val bluetoothSourceOrder: List<String> = listOf("VOICE_COMMUNICATION", "MIC", "VOICE_RECOGNITION", "CAMCORDER"),
    val defaultSourceOrder: List<String> = listOf("VOICE_COMMUNICATION", "MIC", "VOICE_RECOGNITION", "CAMCORDER"),

    val externalSampleRates: List<Int> = listOf(48000, 16000, 44100, 8000),
    val defaultSampleRates: List<Int> = listOf(16000, 48000, 44100, 8000),

    val externalChannelOrder: List<Int> = listOf(2, 1),
    val defaultChannelOrder: List<Int> = listOf(1, 2),

    val autoFallbackEnabled: Boolean = true,
    val fallbackToBuiltInMic: Boolean = true,
    val disableEffectsForExternal: Boolean = true,

    val badInputGraceFrames: Int = 12,
    val badInputFallbackFrames: Int = 30,
    val badInputLevelThreshold: Float = 0.004f,
    val badInputScoreThreshold: Double = 0.020,
    val silenceRmsThreshold: Double = 0.002,
    val channelSwitchScoreMargin: Double = 0.06
)
