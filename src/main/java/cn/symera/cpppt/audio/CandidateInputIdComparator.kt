/*
 * Wraps a base device ordering and breaks its ties by ascending id, so two devices tie only when
 * their ids match.
 */
package cn.symera.cpppt.audio

import android.media.AudioDeviceInfo

// 其余相同时按设备 id 升序
class CandidateInputIdComparator(private val base: Comparator<AudioDeviceInfo>) : Comparator<AudioDeviceInfo> {
    override fun compare(a: AudioDeviceInfo, b: AudioDeviceInfo): Int = base.compare(a, b).takeIf { it != 0 }
        ?: compareValues(a.id, b.id)
}
