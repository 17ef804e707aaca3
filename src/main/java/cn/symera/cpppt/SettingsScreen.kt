/*
 * A two-level settings menu. The root lists the hubs from hubPages, each hub lists its leaf pages,
 * and each leaf shows values from RadioUiState with toggles and buttons wired to the given
 * callbacks. The current page lives only in local state, where null means the root. hubOf maps
 * each leaf back to its hub for the title and the back button. Changes are not applied here: every
 * toggle or button hands the new value to its callback, and the screen updates only when a new
 * state arrives. The two code fields are the exception, keeping local drafts until Apply.
 */
package cn.symera.cpppt

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.symera.cpppt.SettingsPage.*
import cn.symera.cpppt.data.RadioUiState

/**
 * Insertion order of this map sets the order of hub buttons on the root page and of leaf buttons
 * on each hub page.
 */
private val hubPages = mapOf(
  RadioHub to listOf(ChannelSecurity, Pairing, Headset),
  NetworkHub to listOf(Network, Queue),
  RescueHub to listOf(SosRescue),
  SystemHub to listOf(Permissions, KeepAlive, Floating, Update),
  AdvancedHub to listOf(Pro, DeviceCheck, ServerStatus, Diagnostics),
)
/**
 * Reverse lookup from leaf to hub. If a page were listed under two hubs, toMap keeps the later
 * one. Hubs themselves are not keys, so looking up a hub gives null.
 */
private val hubOf = hubPages.flatMap { (hub, pages) -> pages.map { it to hub } }.toMap()

/** A whole row toggles, so the label text carries the click; [radio] shows a RadioButton for one-of choices. */
@Composable
private fun Toggle(label: String, checked: Boolean, radio: Boolean = false, onChange: (Boolean) -> Unit) {
  Row(
    Modifier.fillMaxWidth().toggleable(checked, role = if (radio) Role.RadioButton else Role.Switch, onValueChange = onChange).padding(vertical = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(label, Modifier.weight(1f))
    // The inner controls get a null callback, so only the row's toggleable handles clicks and a
    // tap is processed once. For radio rows, onChange receives !checked, so callers ignore the
    // value.
    if (radio) RadioButton(checked, null) else Switch(checked, null)
  }
}

@Composable
private fun Line(label: String, value: Any?) = Text("$label: ${value ?: "-"}", fontSize = 14.sp)

@Composable
private fun Btn(text: String, enabled: Boolean = true, onClick: () -> Unit) =
  Button(onClick, Modifier.fillMaxWidth(), enabled) { Text(text) }

private fun ok(b: Boolean) = if (b) "✓" else "✗"

@Composable
internal fun SettingsScreen(
  state: RadioUiState,
  onClose: () -> Unit,
  onToneCode: (String) -> Unit,
  onAccessCode: (String) -> Unit,
  onKeepAlive: (Boolean) -> Unit,
  onFloatingWindow: (Boolean) -> Unit,
  onResendConfirm: (Boolean) -> Unit,
  onWeakNetworkAutoQueue: (Boolean) -> Unit,
  onWeakNetworkAutoMode: (Boolean) -> Unit,
  onTeamLocationSharing: (Boolean) -> Unit,
  onAudioMode: (String) -> Unit,
  onHeadsetPttMode: (String) -> Unit,
  onMediaButtonTest: (Boolean) -> Unit,
  onHeadsetCompatibility: (Boolean) -> Unit,
  onConfirmResend: () -> Unit,
  onBatterySettings: () -> Unit,
  onOverlaySettings: () -> Unit,
  onCheckUpdate: () -> Unit,
  onUploadDiagnostics: () -> Unit,
  onRunDeviceCheck: () -> Unit,
  onRefreshServerStatus: () -> Unit,
  onClearVoiceQueue: () -> Unit,
  onClearSosQueue: () -> Unit,
  onCopyPairing: () -> Unit,
  onSharePairing: () -> Unit,
  onDownloadUpdate: (String) -> Unit,
  onShowKeepAliveGuide: () -> Unit,
  permissionState: PermissionState,
  onRefreshPermissions: () -> Unit,
  onAppSettings: () -> Unit,
) {
  // Page state lives in this composable, so closing settings discards it and the next opening
  // starts at the root.
  var page by remember { mutableStateOf<SettingsPage?>(null) }
  val hub = hubOf[page]
  Column(
    Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // hub is non-null only when page is a leaf, so the breadcrumb form "Hub / Page" appears only
    // on leaves. Hub pages show their own title, and the root shows "设置".
    Text(if (hub != null) "${hub.title} / ${page!!.title}" else page?.title ?: "设置", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    when (val p = page) {
      null -> {
        hubPages.keys.forEach { Btn(it.title) { page = it } }
        Btn("关闭", onClick = onClose)
      }
      ChannelSecurity -> {
        // Each draft is re-seeded whenever the stored code changes. Otherwise typed text persists
        // across recompositions until Apply.
        var tone by remember(state.toneCode) { mutableStateOf(state.toneCode) }
        var access by remember(state.accessCode) { mutableStateOf(state.accessCode) }
        OutlinedTextField(tone, { tone = it }, Modifier.fillMaxWidth(), label = { Text("对频码") }, singleLine = true)
        OutlinedTextField(access, { access = it }, Modifier.fillMaxWidth(), label = { Text("接入码") }, singleLine = true)
        // Apply always sends both codes, tone first, even if only one was edited.
        Btn("应用") { onToneCode(tone); onAccessCode(access) }
      }
      Pairing -> {
        Line("频道", state.channel.name)
        Line("对频码", state.toneCode)
        Line("接入码", state.accessCode)
        Btn("复制对频信息", onClick = onCopyPairing)
        Btn("分享", onClick = onSharePairing)
      }
      Network -> {
        Toggle("补发前确认", state.resendConfirmRequired, onChange = onResendConfirm)
        Toggle("弱网自动缓存", state.weakNetworkAutoQueue, onChange = onWeakNetworkAutoQueue)
        Toggle("弱网自动调优", state.weakNetworkAutoMode, onChange = onWeakNetworkAutoMode)
        Line("网络等级", "${state.networkProfile.level} (${state.networkProfile.score})")
        Line("建议", state.networkProfile.suggestion)
        Line("延迟", state.latencyMs?.let { "${it}ms" })
      }
      Pro -> {
        // A one-of group over the audio mode strings. A value matching none of the three leaves
        // every option unselected.
        listOf("standard" to "标准", "weak" to "省流", "hd" to "高清").forEach { (mode, label) ->
          Toggle(label, state.audioMode == mode, true) { onAudioMode(mode) }
        }
        Line("远程配置版本", state.remoteConfigVersion)
        if (state.remoteConfigMessage.isNotBlank()) Line("配置说明", state.remoteConfigMessage)
      }
      Queue -> {
        Line("缓存语音", state.queuedVoiceNotes)
        Line("缓存 SOS", state.queuedSosAlerts)
        // Resending is disabled while no voice notes are queued. This button ignores
        // resendPendingConfirm, unlike the one on the main screen.
        Button(onClick = onConfirmResend, Modifier.fillMaxWidth(), enabled = state.queuedVoiceNotes > 0) { QueuedVoiceNotesText(state) }
        Btn("清空语音缓存", onClick = onClearVoiceQueue)
        Btn("清空 SOS 缓存", onClick = onClearSosQueue)
      }
      Headset -> {
        Line("当前音频", state.headsetState)
        // The two rows act as a radio pair on headsetPttMode. Any value other than "toggle" or
        // "hold" selects neither.
        Toggle("按一下开关", state.headsetPttMode == "toggle", true) { onHeadsetPttMode("toggle") }
        Toggle("按住说话", state.headsetPttMode == "hold", true) { onHeadsetPttMode("hold") }
        Toggle("按键测试", state.mediaButtonTestActive, onChange = onMediaButtonTest)
        Line("按键就绪", ok(state.mediaButtonReady))
        Line("原始 / 接受 / 忽略", "${state.rawMediaButtonCount} / ${state.acceptedMediaButtonCount} / ${state.ignoredMediaButtonCount}")
        Line("媒体命令", state.mediaCommandCount)
        Line("最近原始按键", "${state.lastRawMediaButtonName} (${state.lastRawMediaButtonCode})")
        Line("最近有效按键", state.lastMediaButtonName)
        Toggle("耳机兼容模式", state.headsetCompatibilityMode, onChange = onHeadsetCompatibility)
      }
      SosRescue -> {
        Toggle("车队位置共享", state.teamLocationSharing, onChange = onTeamLocationSharing)
        Line("掉队提醒距离", "${state.teamAlertDistanceMeters} 米")
        Line("缓存 SOS", state.queuedSosAlerts)
      }
      DeviceCheck -> {
        val c = state.deviceCheck
        Btn("开始体检", onClick = onRunDeviceCheck)
        Line("结论", c.summary)
        Line("麦克风 / 播放 / 耳机键", "${ok(c.microphone)} / ${ok(c.playback)} / ${ok(c.headsetButton)}")
        Line("后台 / 网络 / 队列", "${ok(c.background)} / ${ok(c.network)} / ${ok(c.queue)}")
        Line("音频路由", c.audioRoute)
        Line("输入设备", c.inputDevice)
        Line("输入 / 输出数", "${c.inputCount} / ${c.outputCount}")
        // Capture quality is shown with two decimals, so 0.876 reads "0.88".
        Line("采集质量", "%.2f".format(c.captureQuality))
        Line("建议", c.suggestion)
      }
      ServerStatus -> {
        val s = state.serverStatus
        Btn("刷新", onClick = onRefreshServerStatus)
        Line("状态", if (s.ok) "正常" else "异常")
        Line("在线用户 / 频道", "${s.users} / ${s.rooms}")
        Line("延迟", s.latencyMs?.let { "${it}ms" })
        Line("消息", s.message)
      }
      Floating -> {
        Toggle("悬浮对讲按钮", state.floatingWindowEnabled, onChange = onFloatingWindow)
        Line("悬浮窗权限", ok(permissionState.overlay))
        Btn("悬浮窗权限", onClick = onOverlaySettings)
      }
      Permissions -> {
        Line("权限", permissionState.summary)
        Btn("刷新", onClick = onRefreshPermissions)
        Btn("应用设置", onClick = onAppSettings)
      }
      KeepAlive -> {
        Toggle("后台保活", state.keepAliveEnabled, onChange = onKeepAlive)
        Line("机型", state.deviceBrand.ifBlank { "未知" })
        Btn("保活指引", onClick = onShowKeepAliveGuide)
        Btn("电池优化设置", onClick = onBatterySettings)
      }
      Update -> {
        // While a check runs, the button is disabled and relabelled, which prevents overlapping
        // requests.
        Btn(if (state.updateChecking) "检查中…" else "检查更新", !state.updateChecking, onCheckUpdate)
        // Details and the download button appear only once updateInfo is non-null. Download passes
        // apkUrl to the callback.
        state.updateInfo?.let { u ->
          Line("新版本", u.versionName)
          Text(u.title, fontWeight = FontWeight.Bold)
          u.notes.forEach { Text("· $it", fontSize = 14.sp) }
          Btn("下载") { onDownloadUpdate(u.apkUrl) }
        }
      }
      Diagnostics -> {
        // Disabled during an upload, in the same way as the update check.
        Btn(if (state.diagnosticUploading) "上传中…" else "上传诊断", !state.diagnosticUploading, onUploadDiagnostics)
        // A blank diagnostic id becomes null, so Line shows "-".
        Line("上次诊断编号", state.lastDiagnosticId.ifBlank { null })
      }
      else -> hubPages[p]?.forEach { Btn(it.title) { page = it } }
    }
    // Back steps up one level: from a leaf to its hub, and from a hub to the root, since hub is
    // null there. For example, Network goes back to NetworkHub and then to the root.
    if (page != null) Btn("返回") { page = hub }
  }
}
