/*
 * Records which permissions are granted, all false by default, and derives radio readiness plus a
 * text that lists any missing ones.
 */
package cn.symera.cpppt

data class PermissionState(
    val microphone: Boolean = false,
    val location: Boolean = false,
    val notification: Boolean = false,
    val bluetooth: Boolean = false,
    val overlay: Boolean = false,
    val batteryUnrestricted: Boolean = false
) {
    val readyForRadio: Boolean get() = microphone && notification

    val summary: String get() {
        val missing = buildList {
            if (!microphone) add("麦克风")
            if (!notification) add("通知")
            if (!bluetooth) add("蓝牙")
            if (!overlay) add("悬浮窗")
            if (!location) add("定位")
            if (!batteryUnrestricted) add("电池白名单")
        }
        // Missing names follow the fixed order above; if only notification and location are
        // missing, the result is 缺少 通知、定位.
        return if (missing.isEmpty()) "关键权限正常" else "缺少 ${missing.joinToString("、")}"
    }
}
