/*
 * Applies a fetched remote config on success. On failure it reports keeping the local config only
 * when asked, and it refreshes the notification either way.
 */
package cn.symera.cpppt.service

import cn.symera.cpppt.data.RemoteAppConfig

internal fun PttService.applyRemoteConfigResult(result: Result<RemoteAppConfig>, showUi: Boolean) {
    result.getOrNull()?.let { config ->
        applyRemoteConfig(config, showUi)
    } ?: run {
        if (showUi) {
            _state.value = _state.value.copy(event = "远程配置同步失败，继续使用本地配置")
        }
    }
    refreshNotification()
}
