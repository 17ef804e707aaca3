/*
 * Adds a tie-breaker to a base device ordering that places the built-in microphone before other
 * inputs.
 */
package cn.symera.cpppt.audio

import android.media.AudioDeviceInfo

// 再其次优先内置麦克风
class CandidateInputTypeFlagComparator(private val base: Comparator<AudioDeviceInfo>) : Comparator<AudioDeviceInfo> {
    /**
     * Reached only when base returns 0; two built-in mics still tie here.
     */
    override fun compare(a: AudioDeviceInfo, b: AudioDeviceInfo): Int = base.compare(a, b).takeIf { it != 0 }
        ?: compareValues(b.type == AudioDeviceInfo.TYPE_BUILTIN_MIC, a.type == AudioDeviceInfo.TYPE_BUILTIN_MIC)
}
