package cn.symera.cpppt.audio

import android.media.AudioDeviceInfo

// 有线耳机 / USB 耳机输入排在前面
class CandidateInputTypeComparator : Comparator<AudioDeviceInfo> {
    /**
     * Arguments are swapped so true sorts first.
     */
    override fun compare(a: AudioDeviceInfo, b: AudioDeviceInfo): Int = compareValues(
        b.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || b.type == AudioDeviceInfo.TYPE_USB_HEADSET,
        a.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || a.type == AudioDeviceInfo.TYPE_USB_HEADSET
    )
}
