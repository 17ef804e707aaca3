package cn.symera.cpppt.audio

import android.media.AudioDeviceInfo

// 其余相同时按设备 id 升序
class CandidateInputIdComparator<T>(private val base: Comparator<T>) : Comparator<T> {
    /**
     * Only reached on a base tie; ascending id keeps the order deterministic.
     */
    override fun compare(a: T, b: T): Int = base.compare(a, b).takeIf { it != 0 }
        ?: compareValues((a as AudioDeviceInfo).id, (b as AudioDeviceInfo).id)
}
