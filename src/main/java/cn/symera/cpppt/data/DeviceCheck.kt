/*
 * Records one device self-check result: six pass/fail flags, audio route and device details, input
 * and output counts, a capture quality score and summary text.
 */
package cn.symera.cpppt.data

/**
 * Every field has a default, so DeviceCheck() builds the all-false, zero-valued state.
 */
data class DeviceCheck(
    val microphone: Boolean = false,
    val playback: Boolean = false,
    val headsetButton: Boolean = false,
    val background: Boolean = false,
    val network: Boolean = false,
    val queue: Boolean = false,
    val summary: String = "未体检",
    val audioRoute: String = "",
    val inputDevice: String = "",
    val inputCount: Int = 0,
    val outputCount: Int = 0,
    val captureQuality: Double = 0.0,
    val suggestion: String = "",
    val checkedAt: Long = 0L,
)
