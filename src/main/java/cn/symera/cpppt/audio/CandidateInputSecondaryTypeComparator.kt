package cn.symera.cpppt.audio

import android.media.AudioDeviceInfo

// 其次优先蓝牙 SCO / BLE 耳机输入
class CandidateInputSecondaryTypeComparator<T>(private val base: Comparator<T>) : Comparator<T> {
    /**
     * Checked only when base ties; b is passed before a so SCO or BLE inputs sort earlier.
     */
    override fun compare(a: T, b: T): Int = base.compare(a, b).takeIf { it != 0 }
        ?: compareValues(
            (b as AudioDeviceInfo).type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || b.type == AudioDeviceInfo.TYPE_BLE_HEADSET,
            (a as AudioDeviceInfo).type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || a.type == AudioDeviceInfo.TYPE_BLE_HEADSET
        )
}
