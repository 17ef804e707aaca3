package cn.symera.cpppt.audio

import android.media.AudioDeviceInfo

// 再其次优先内置麦克风
class CandidateInputTypeFlagComparator<T>(private val base: Comparator<T>) : Comparator<T> {
    /**
     * Applied only on a base tie; swapped arguments put the built-in mic first.
     */
    override fun compare(a: T, b: T): Int = base.compare(a, b).takeIf { it != 0 }
        ?: compareValues((b as AudioDeviceInfo).type == AudioDeviceInfo.TYPE_BUILTIN_MIC, (a as AudioDeviceInfo).type == AudioDeviceInfo.TYPE_BUILTIN_MIC)
}
