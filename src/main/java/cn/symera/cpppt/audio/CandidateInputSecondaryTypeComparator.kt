/*
 * Extends a base device ordering: when the base ties, Bluetooth SCO or BLE headset inputs sort
 * ahead of others.
 */
package cn.symera.cpppt.audio

import android.media.AudioDeviceInfo

// 其次优先蓝牙 SCO / BLE 耳机输入
class CandidateInputSecondaryTypeComparator(private val base: Comparator<AudioDeviceInfo>) : Comparator<AudioDeviceInfo> {
    /**
     * Putting b's flag first makes true sort earlier; SCO as a against built-in mic as b gives
     * compareValues(false, true), which is negative.
     */
    override fun compare(a: AudioDeviceInfo, b: AudioDeviceInfo): Int = base.compare(a, b).takeIf { it != 0 }
        ?: compareValues(
            b.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || b.type == AudioDeviceInfo.TYPE_BLE_HEADSET,
            a.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || a.type == AudioDeviceInfo.TYPE_BLE_HEADSET
        )
}
