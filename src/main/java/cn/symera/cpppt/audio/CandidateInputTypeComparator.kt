package cn.symera.cpppt.audio

import android.media.AudioDeviceInfo

// 有线耳机 / USB 耳机输入排在前面
class CandidateInputTypeComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped so true sorts first; elements that are not AudioDeviceInfo throw
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (b as AudioDeviceInfo).type == AudioDeviceInfo.TYPE_WIRED_HEADSET || b.type == AudioDeviceInfo.TYPE_USB_HEADSET,
        (a as AudioDeviceInfo).type == AudioDeviceInfo.TYPE_WIRED_HEADSET || a.type == AudioDeviceInfo.TYPE_USB_HEADSET
    )
}
