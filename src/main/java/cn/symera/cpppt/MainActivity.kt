/*
 * Hosts the push-to-talk radio screen and connects it to a PttService that owns the session state.
 * After the permission dialog returns, the service is started in the foreground and bound. The
 * bound service's state flow then drives RadioScreen, and every UI callback calls the matching
 * service method. A null service reference turns all those calls into no-ops. Hardware key events
 * and the activity's resume and stop callbacks are also forwarded, so the service knows when a
 * talk key is held and whether the app is visible.
 */
package cn.symera.cpppt

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.view.KeyEvent
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

import cn.symera.cpppt.data.RadioUiState
import cn.symera.cpppt.data.RadioUser
import cn.symera.cpppt.data.SosAlert
import cn.symera.cpppt.diagnostics.CrashReporter
import cn.symera.cpppt.service.PttService

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 前台 Activity。只承载 Compose UI、权限请求、PTT 硬件按键兜底和 Service 绑定。
 *
 * Activity 只负责展示 Service 状态并把用户动作转发出去。
 */
class MainActivity : ComponentActivity() {
    /**
     * Compose-observed reference, so the screen recomposes and switches to the real state flow
     * once binding completes; null before binding and after an unexpected disconnect.
     */
    private var service by mutableStateOf<PttService?>(null)
        private set
    /**
     * Guards startPttService so one activity instance starts and binds the service at most once,
     * even if the permission callback fires again.
     */
    private var requestedServiceStart = false
    /**
     * Placeholder with every flag false; onCreate replaces it with a real reading before the first
     * composition.
     */
    private var permissionState by mutableStateOf(
        PermissionState(
            microphone = false,
            location = false,
            notification = false,
            bluetooth = false,
            overlay = false,
            batteryUnrestricted = false,
        ),
    )

    // 权限请求放在 Activity 内；结果返回后刷新权限状态并启动 Service。
    private val permissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            permissionState = readPermissionState()
            // The service is started whatever the user granted or denied; missing grants show up
            // only in permissionState.
            startPttService()
        }

    // Service 的 StateFlow 直接驱动 Compose，对讲会话生命周期不绑定 Activity。
    private val connection = object : ServiceConnection {
        // setAppForeground is repeated here because onResume may already have run while service
        // was still null, and that earlier call would have been skipped.
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // The cast relies on the binder being PttService's in-process LocalBinder; any other
            // binder type throws ClassCastException.
            service = (binder as PttService.LocalBinder).service()
            service?.setAppForeground(true)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            service = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashReporter.install(this)
        // Read before requesting so the first frame shows current grants. If everything is already
        // granted, the launcher still delivers a result, which starts the service.
        permissionState = readPermissionState()
        requestPermissions()
        setContent {
            MaterialTheme {
                // 界面只是 Service UI 状态的投影，按键和前台动作统一转发回 PttService。
                val uiState by (service?.state ?: MutableStateFlow(RadioUiState())).collectAsState()
                RadioScreen(
                    uiState = uiState,
                    permissionState = permissionState,
                    onSwitchChannel = { channelId -> service?.switchChannel(channelId) },
                    onSetToneCode = { code -> service?.setToneCode(code) },
                    onSetAccessCode = { code -> service?.setAccessCode(code) },
                    onRequestTalk = { service?.requestTalk() },
                    onReleaseTalk = { service?.releaseTalk() },
                    onSendSos = { service?.sendSos() },
                    onAckSos = { eventId, state -> service?.ackSos(eventId, state) },
                    onClearSos = { eventId, cancel -> service?.clearSos(eventId, cancel) },
                    onDismissSos = { eventId -> service?.dismissSos(eventId) },
                    onConfirmResend = { service?.confirmResend() },
                    onConnect = { service?.connect() },
                    onSetKeepAlive = { enabled -> service?.setKeepAlive(enabled) },
                    onSetFloatingWindow = { enabled -> service?.setFloatingWindow(enabled) },
                    onSetResendConfirmRequired = { required -> service?.setResendConfirmRequired(required) },
                    onSetWeakNetworkAutoQueue = { enabled -> service?.setWeakNetworkAutoQueue(enabled) },
                    onSetWeakNetworkAutoMode = { enabled -> service?.setWeakNetworkAutoMode(enabled) },
                    onSetTeamLocationSharing = { enabled -> service?.setTeamLocationSharing(enabled) },
                    onSetAudioMode = { mode -> service?.setAudioMode(mode) },
                    onSetHeadsetPttMode = { mode -> service?.setHeadsetPttMode(mode) },
                    onSetMediaButtonTest = { enabled -> service?.setMediaButtonTest(enabled) },
                    onSetHeadsetCompatibilityMode = { enabled -> service?.setHeadsetCompatibilityMode(enabled) },
                    onOpenBatterySettings = { service?.openBatterySettings() },
                    onOpenOverlaySettings = { service?.openOverlaySettings() },
                    onCheckUpdate = { service?.checkForUpdate() },
                    onUploadDiagnostics = { service?.uploadDiagnostics() },
                    onRunDeviceCheck = { service?.runDeviceCheck() },
                    onRefreshServerStatus = { service?.refreshServerStatus() },
                    onClearQueuedVoiceNotes = { service?.clearQueuedVoiceNotes() },
                    onClearQueuedSosAlerts = { service?.clearQueuedSosAlerts() },
                    onCopyPairingText = { service?.copyPairingText() },
                    onSharePairingText = { service?.sharePairingText() },
                    onOpenUrl = { url -> openUrl(url) },
                    onOpenSosMap = { alert -> openAmap(alert) },
                    onOpenMemberMap = { member -> openMemberAmap(member) },
                    onRefreshPermissions = {
                        permissionState = readPermissionState()
                    },
                    onOpenAppSettings = {
                        openAppSettings()
                    },
                    onRequestBackExit = {
                        showBackWarning()
                    },
                    onMinimize = {
                        moveTaskToBack(true)
                    },
                )
            }
        }
    }

    // 车机/蓝牙 PTT 按键以 KeyEvent 到达时在这里兜底：按下开始讲话，抬起结束。
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the first down event of a press (repeatCount 0) requests talk, so holding the key
        // does not call requestTalk again for each auto-repeat. Returning true consumes the key,
        // so volume keys do not change the volume here.
        if (isPttKey(keyCode) && event?.repeatCount == 0) {
            service?.requestTalk()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Every up event releases talk without a repeat check; with service null, the key is still
        // consumed and nothing happens.
        if (isPttKey(keyCode)) {
            service?.releaseTalk()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        service?.setAppForeground(true)
    }

    override fun onStop() {
        // Cleared before super.onStop, so the service learns the app is in the background while
        // the activity is still being stopped.
        service?.setAppForeground(false)
        super.onStop()
    }

    override fun onDestroy() {
        // unbindService throws if this activity never bound, for example when the permission
        // result never arrived, so the failure is swallowed. Unbinding does not stop the service,
        // because it was also started with startForegroundService.
        runCatching { unbindService(connection) }
        super.onDestroy()
    }

    private fun requestPermissions() {
        // The runtime list depends on API level: Bluetooth connect is requested from Android 12
        // (S), and notification posting from Android 13 (TIRAMISU). Below those levels the
        // permission does not exist at runtime.
        val perms = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(Manifest.permission.BLUETOOTH_CONNECT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        permissions.launch(perms.toTypedArray())
    }

    private fun startPttService() {
        if (requestedServiceStart) return
        requestedServiceStart = true
        // The CONNECT action goes only on the start intent; the bind intent has no action, so
        // binding itself does not issue a connect.
        val intent = Intent(this, PttService::class.java).setAction("cn.symera.cpppt.CONNECT")
        startForegroundService(intent)
        bindService(Intent(this, PttService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    private fun openAmap(alert: SosAlert) {
        // Alerts without a location open nothing.
        val location = alert.location ?: return
        // The reported coordinates pass through wgs84ToGcj02, and the result is sent to the Amap
        // navigation link with coordinate=gaode.
        val (latitude, longitude) = wgs84ToGcj02(location.latitude, location.longitude)
        val label = Uri.encode("${alert.userName} SOS")
        // Amap's "to" parameter takes longitude first, then latitude, then the label. For userName
        // "A", the label is "A%20SOS".
        val uri = Uri.parse("https://uri.amap.com/navigation?to=$longitude,$latitude,$label&mode=car&coordinate=gaode&callnative=1")
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    private fun openMemberAmap(member: RadioUser) {
        val location = member.location ?: return
        val (latitude, longitude) = wgs84ToGcj02(location.latitude, location.longitude)
        // Unlike SOS alerts, the member label is just the encoded name, without an SOS suffix.
        val label = Uri.encode(member.name)
        val uri = Uri.parse("https://uri.amap.com/navigation?to=$longitude,$latitude,$label&mode=car&coordinate=gaode&callnative=1")
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    private fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun openAppSettings() {
        startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // The package: URI opens this app's details page, where the user can grant
                // permissions that were denied earlier.
                data = Uri.parse("package:$packageName")
            },
        )
    }

    /**
     * Only warns; the toast says one more swipe minimizes and that the radio keeps running in the
     * background. The actual minimizing happens when RadioScreen calls onMinimize.
     */
    private fun showBackWarning() {
        Toast.makeText(this, "再滑一次最小化，对讲会继续后台运行", Toast.LENGTH_SHORT).show()
    }

    /**
     * Overlay and battery-optimization status are not runtime permissions; they are read from
     * Settings and PowerManager. Like the other flags, they change only when this runs again, in
     * onCreate, after the permission result, or through onRefreshPermissions.
     */
    private fun readPermissionState(): PermissionState {
        val powerManager = getSystemService(PowerManager::class.java)
        return PermissionState(
            microphone = hasPermission(Manifest.permission.RECORD_AUDIO),
            location = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
                hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION),
            notification = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                hasPermission(Manifest.permission.POST_NOTIFICATIONS),
            bluetooth = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                hasPermission(Manifest.permission.BLUETOOTH_CONNECT),
            overlay = Settings.canDrawOverlays(this),
            batteryUnrestricted = powerManager.isIgnoringBatteryOptimizations(packageName),
        )
    }

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Twelve key codes count as PTT, including both volume keys and the common media and headset
     * keys. While this activity has focus, none of them perform their normal function.
     */
    private fun isPttKey(keyCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE ||
            keyCode == KeyEvent.KEYCODE_MEDIA_RECORD ||
            keyCode == KeyEvent.KEYCODE_MEDIA_NEXT ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS ||
            keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||
            keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ||
            keyCode == KeyEvent.KEYCODE_MEDIA_STOP
}
