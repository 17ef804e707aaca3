/*
 * Stores a device check result, shows its summary as the event, and refreshes the notification.
 */
package cn.symera.cpppt.service

import cn.symera.cpppt.data.DeviceCheck

internal fun PttService.showDeviceCheck(check: DeviceCheck) {
    _state.value = _state.value.copy(
        deviceCheck = check,
        event = check.summary
    )
    refreshNotification()
}
