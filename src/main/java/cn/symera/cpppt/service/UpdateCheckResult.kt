/*
 * Applies the outcome of an update check and a remote-config fetch to the service state and the
 * notification.
 */
package cn.symera.cpppt.service

import cn.symera.cpppt.data.AppUpdateInfo
import cn.symera.cpppt.data.RemoteAppConfig

import kotlinx.coroutines.CoroutineScope

internal class UpdateCheckResult(
    private val result: Result<AppUpdateInfo?>,
    private val configResult: Result<RemoteAppConfig?>,
    private val service: PttService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val update = result.getOrNull()
        val config = configResult.getOrNull()
        // A fetched config is applied even if the update check failed.
        config?.let { service.applyRemoteConfig(it, false) }
        service._state.value = service._state.value.copy(
            event = when {
                result.isFailure -> "检查更新失败，请稍后重试"
                update != null -> "发现新版本 ${update.versionName}"
                configResult.isSuccess && config != null -> "已同步远程配置 v${config.version}"
                else -> "已经是最新版"
            },
            updateInfo = update,
            updateChecking = false,
        )
        service.refreshNotification()
    }
}
