/*
 * Top-level radio screen. It owns the purely visual state: whether settings or the keep-alive
 * guide is showing, which main mode is selected, and when Back was last pressed. It also handles
 * the system Back key, applies the dark theme and builds a RadioScreenContent with every callback,
 * then invokes it at once. The keep-alive dialog is drawn over that content. Two helpers sit
 * alongside it: keepAliveGuide picks brand-specific background-run instructions, and wgs84ToGcj02
 * shifts WGS-84 coordinates into GCJ-02 inside a fixed longitude and latitude box.
 */
package cn.symera.cpppt

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import cn.symera.cpppt.data.RadioUiState
import cn.symera.cpppt.data.RadioUser
import cn.symera.cpppt.data.SosAlert
import kotlin.math.*

@Composable
internal fun RadioScreen(
  uiState: RadioUiState,
  permissionState: PermissionState,
  onSwitchChannel: (String) -> Unit,
  onSetToneCode: (String) -> Unit,
  onSetAccessCode: (String) -> Unit,
  onRequestTalk: () -> Unit,
  onReleaseTalk: () -> Unit,
  onSendSos: () -> Unit,
  onAckSos: (String, String) -> Unit,
  onClearSos: (String, Boolean) -> Unit,
  onDismissSos: (String) -> Unit,
  onConfirmResend: () -> Unit,
  onConnect: () -> Unit,
  onSetKeepAlive: (Boolean) -> Unit,
  onSetFloatingWindow: (Boolean) -> Unit,
  onSetResendConfirmRequired: (Boolean) -> Unit,
  onSetWeakNetworkAutoQueue: (Boolean) -> Unit,
  onSetWeakNetworkAutoMode: (Boolean) -> Unit,
  onSetTeamLocationSharing: (Boolean) -> Unit,
  onSetAudioMode: (String) -> Unit,
  onSetHeadsetPttMode: (String) -> Unit,
  onSetMediaButtonTest: (Boolean) -> Unit,
  onSetHeadsetCompatibilityMode: (Boolean) -> Unit,
  onOpenBatterySettings: () -> Unit,
  onOpenOverlaySettings: () -> Unit,
  onCheckUpdate: () -> Unit,
  onUploadDiagnostics: () -> Unit,
  onRunDeviceCheck: () -> Unit,
  onRefreshServerStatus: () -> Unit,
  onClearQueuedVoiceNotes: () -> Unit,
  onClearQueuedSosAlerts: () -> Unit,
  onCopyPairingText: () -> Unit,
  onSharePairingText: () -> Unit,
  onOpenUrl: (String) -> Unit,
  onOpenSosMap: (SosAlert) -> Unit,
  onOpenMemberMap: (RadioUser) -> Unit,
  onRefreshPermissions: () -> Unit,
  onOpenAppSettings: () -> Unit,
  onRequestBackExit: () -> Unit,
  onMinimize: () -> Unit,
) {
  val panel = Color(0xFF18211E)
  val green = Color(0xFF3DDC84)
  val red = Color(0xFFE53935)
  val amber = Color(0xFFFFB300)
  val dark = Color(0xFF0E1412)
  // These flags live in plain remember, so they survive recomposition but reset when RadioScreen
  // leaves the composition. RadioScreenContent and the dialog below read and write them.
  val showSettings = remember { mutableStateOf(false) }
  val showKeepAliveGuide = remember { mutableStateOf(false) }
  val mainMode = remember { mutableStateOf(MainMode.Radio) }
  // Starting at -10 s means the first Back press can never fall inside the 2 s window, even right
  // after boot, when uptimeMillis is small.
  val lastBack = remember { mutableLongStateOf(-10_000L) }
  // Order matters: an open settings page closes first. A second press within 2 s minimises the
  // app. Otherwise the press time is stored and onRequestBackExit is called. For example, presses
  // at 5000 and 6500 ms minimise, and the reset means a third press starts a fresh window.
  BackHandler {
    val now = SystemClock.uptimeMillis()
    when {
      showSettings.value -> showSettings.value = false
      now - lastBack.longValue < 2_000L -> { lastBack.longValue = -10_000L; onMinimize() }
      else -> { lastBack.longValue = now; onRequestBackExit() }
    }
  }
  MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFF2E8B57), onPrimary = Color.White, error = red, surface = dark)) {
    Surface(Modifier.fillMaxSize(), color = Color(0xFF070B0A), contentColor = Color(0xFFE4ECE7)) {
      // A new RadioScreenContent is built from the current uiState on every recomposition and
      // invoked immediately, so it never holds a stale snapshot.
      RadioScreenContent(
        state = uiState,
        onToneCode = onSetToneCode,
        onAccessCode = onSetAccessCode,
        onKeepAlive = onSetKeepAlive,
        onFloatingWindow = onSetFloatingWindow,
        onResendConfirm = onSetResendConfirmRequired,
        onWeakNetworkAutoQueue = onSetWeakNetworkAutoQueue,
        onWeakNetworkAutoMode = onSetWeakNetworkAutoMode,
        onTeamLocationSharing = onSetTeamLocationSharing,
        onAudioMode = onSetAudioMode,
        onHeadsetPttMode = onSetHeadsetPttMode,
        onMediaButtonTest = onSetMediaButtonTest,
        onHeadsetCompatibility = onSetHeadsetCompatibilityMode,
        onConfirmResend = onConfirmResend,
        onBatterySettings = onOpenBatterySettings,
        onOverlaySettings = onOpenOverlaySettings,
        onCheckUpdate = onCheckUpdate,
        onUploadDiagnostics = onUploadDiagnostics,
        onRunDeviceCheck = onRunDeviceCheck,
        onRefreshServerStatus = onRefreshServerStatus,
        onClearVoiceQueue = onClearQueuedVoiceNotes,
        onClearSosQueue = onClearQueuedSosAlerts,
        onCopyPairing = onCopyPairingText,
        onSharePairing = onSharePairingText,
        onDownloadUpdate = onOpenUrl,
        permissionState = permissionState,
        onRefreshPermissions = onRefreshPermissions,
        onAppSettings = onOpenAppSettings,
        panel = panel,
        showSettingsState = showSettings,
        showKeepAliveGuideState = showKeepAliveGuide,
        green = green,
        onReconnect = onConnect,
        onChannel = onSwitchChannel,
        red = red,
        onOpenMemberMap = onOpenMemberMap,
        onAckSos = onAckSos,
        onClearSos = onClearSos,
        onDismissSos = onDismissSos,
        onOpenMap = onOpenSosMap,
        amber = amber,
        onPttDown = onRequestTalk,
        onPttUp = onReleaseTalk,
        dark = dark,
        mainModeState = mainMode,
        onSos = onSendSos,
      )()
      if (showKeepAliveGuide.value) {
        // The guide is recomputed from deviceBrand each time the dialog shows, and its steps are
        // numbered from 1.
        val guide = keepAliveGuide(uiState.deviceBrand)
        AlertDialog(
          onDismissRequest = { showKeepAliveGuide.value = false },
          confirmButton = { TextButton({ showKeepAliveGuide.value = false }) { Text("知道了") } },
          title = { Text(guide.title) },
          text = { Column { guide.steps.forEachIndexed { i, s -> Text("${i + 1}. $s") } } },
        )
      }
    }
  }
}

internal fun keepAliveGuide(brand: String): KeepAliveGuide {
  // Matching is a substring test on the lowercased brand, and the first branch that matches wins,
  // so "Redmi" lands in the first branch. A blank brand matches nothing and gets the generic
  // guide, whose shared final step sits second rather than last.
  val b = brand.lowercase()
  fun has(vararg k: String) = k.any { it in b }
  val last = "电池优化设为「不优化」，最近任务里锁定本应用"
  return when {
    has("xiaomi", "redmi", "poco") -> KeepAliveGuide("小米 / 红米保活", listOf("设置 › 应用设置 › 应用管理 › 本应用 › 省电策略 选「无限制」", "开启「自启动」", last))
    has("huawei", "honor") -> KeepAliveGuide("华为 / 荣耀保活", listOf("设置 › 电池 › 启动管理，本应用改为手动管理并全部允许", "关闭「智能省电」类限制", last))
    has("oppo", "oneplus", "realme") -> KeepAliveGuide("OPPO / 一加 / realme 保活", listOf("设置 › 电池 › 本应用 › 允许后台运行、允许自启动", "关闭「深度睡眠」对本应用的限制", last))
    has("vivo", "iqoo") -> KeepAliveGuide("vivo / iQOO 保活", listOf("设置 › 电池 › 后台耗电管理，本应用选「允许后台高耗电」", "i 管家 › 应用管理 › 自启动 打开本应用", last))
    has("samsung") -> KeepAliveGuide("三星保活", listOf("设置 › 电池 › 后台使用限制，把本应用从「休眠应用」移除", "本应用电池选「不受限制」", last))
    else -> KeepAliveGuide("后台保活", listOf("系统设置里允许本应用后台运行和自启动", last, "保持通知栏常驻通知不要关闭"))
  }
}

internal fun wgs84ToGcj02(latitude: Double, longitude: Double): Pair<Double, Double> {
  // Coordinates outside the longitude and latitude box are returned unchanged. Only points inside
  // it are shifted.
  if (longitude !in 72.004..137.8347 || latitude !in 0.8293..55.8271) return latitude to longitude
  val a = 6378245.0
  val ee = 0.00669342162296594323
  val x = longitude - 105.0
  val y = latitude - 35.0
  // This sine term is shared by both offsets. Each offset is a polynomial plus sine series in
  // degrees relative to longitude 105 and latitude 35.
  val common = (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
  var dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) + common +
    (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0 +
    (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
  var dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) + common +
    (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0 +
    (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
  val radLat = latitude / 180.0 * PI
  val magic = 1 - ee * sin(radLat) * sin(radLat)
  val sqrtMagic = sqrt(magic)
  // The offsets become degrees by dividing by the ellipsoid's meridian radius for latitude and by
  // its parallel radius, the prime-vertical radius times cos(latitude), for longitude. Both radii
  // come from magic = 1 − e²·sin²(lat).
  dLat = dLat * 180.0 / (a * (1 - ee) / (magic * sqrtMagic) * PI)
  dLon = dLon * 180.0 / (a / sqrtMagic * cos(radLat) * PI)
  return (latitude + dLat) to (longitude + dLon)
}
