/*
 * Lays out the main radio screen from one RadioUiState snapshot. RadioScreen builds one on each
 * recomposition and calls it straight away. invoke() shows either SettingsScreen or the radio
 * column, depending on showSettingsState. Inside the column, mainModeState chooses which panel
 * fills the middle above the fixed PTT area, buttons and status line. Only the two shared
 * MutableStates and the keep-alive flag are written here: the header and permission banner open
 * settings, the tabs switch mode, and SettingsScreen's close and guide lambdas clear or raise
 * flags. Every other action leaves through its callback and returns as a new state.
 */
package cn.symera.cpppt

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.symera.cpppt.data.RadioUiState
import cn.symera.cpppt.data.RadioUser
import cn.symera.cpppt.data.SosAlert

/**
 * Holds one snapshot of RadioUiState plus every callback and colour the radio UI needs; invoke()
 * renders it, and the only state it changes itself is the MutableStates it was given.
 */
internal class RadioScreenContent(
  private val state: RadioUiState,
  private val onToneCode: (String) -> Unit,
  private val onAccessCode: (String) -> Unit,
  private val onKeepAlive: (Boolean) -> Unit,
  private val onFloatingWindow: (Boolean) -> Unit,
  private val onResendConfirm: (Boolean) -> Unit,
  private val onWeakNetworkAutoQueue: (Boolean) -> Unit,
  private val onWeakNetworkAutoMode: (Boolean) -> Unit,
  private val onTeamLocationSharing: (Boolean) -> Unit,
  private val onAudioMode: (String) -> Unit,
  private val onHeadsetPttMode: (String) -> Unit,
  private val onMediaButtonTest: (Boolean) -> Unit,
  private val onHeadsetCompatibility: (Boolean) -> Unit,
  private val onConfirmResend: () -> Unit,
  private val onBatterySettings: () -> Unit,
  private val onOverlaySettings: () -> Unit,
  private val onCheckUpdate: () -> Unit,
  private val onUploadDiagnostics: () -> Unit,
  private val onRunDeviceCheck: () -> Unit,
  private val onRefreshServerStatus: () -> Unit,
  private val onClearVoiceQueue: () -> Unit,
  private val onClearSosQueue: () -> Unit,
  private val onCopyPairing: () -> Unit,
  private val onSharePairing: () -> Unit,
  private val onDownloadUpdate: (String) -> Unit,
  private val permissionState: PermissionState,
  private val onRefreshPermissions: () -> Unit,
  private val onAppSettings: () -> Unit,
  private val panel: Color,
  private val showSettingsState: MutableState<Boolean>,
  private val showKeepAliveGuideState: MutableState<Boolean>,
  private val green: Color,
  private val onReconnect: () -> Unit,
  private val onChannel: (String) -> Unit,
  private val red: Color,
  private val onOpenMemberMap: (RadioUser) -> Unit,
  private val onAckSos: (String, String) -> Unit,
  private val onClearSos: (String, Boolean) -> Unit,
  private val onDismissSos: (String) -> Unit,
  private val onOpenMap: (SosAlert) -> Unit,
  private val amber: Color,
  private val onPttDown: () -> Unit,
  private val onPttUp: () -> Unit,
  private val dark: Color,
  private val mainModeState: MutableState<MainMode>,
  private val onSos: () -> Unit,
) {
  // Shows either the settings screen or the main radio layout.
  @Composable
  operator fun invoke() {
    // While settings are shown they replace the whole radio layout, PTT area included; the close
    // lambda is the only path back here from this screen.
    if (showSettingsState.value) {
      // Arguments are positional and must follow SettingsScreen's parameter order exactly, because
      // many share the same function type and a swap would still compile. The guide lambda sets
      // the flag that makes RadioScreen draw the keep-alive dialog over this screen.
      SettingsScreen(
        state,
        { showSettingsState.value = false },
        onToneCode,
        onAccessCode,
        onKeepAlive,
        onFloatingWindow,
        onResendConfirm,
        onWeakNetworkAutoQueue,
        onWeakNetworkAutoMode,
        onTeamLocationSharing,
        onAudioMode,
        onHeadsetPttMode,
        onMediaButtonTest,
        onHeadsetCompatibility,
        onConfirmResend,
        onBatterySettings,
        onOverlaySettings,
        onCheckUpdate,
        onUploadDiagnostics,
        onRunDeviceCheck,
        onRefreshServerStatus,
        onClearVoiceQueue,
        onClearSosQueue,
        onCopyPairing,
        onSharePairing,
        onDownloadUpdate,
        { showKeepAliveGuideState.value = true },
        permissionState,
        onRefreshPermissions,
        onAppSettings,
      )
    } else {
      // Modifier order matters: the first 10.dp padding is a margin outside the panel background
      // and border, the second insets content inside the border.
      Column(
        modifier = Modifier
          .fillMaxSize()
          .systemBarsPadding()
          .padding(10.dp)
          .background(panel, RoundedCornerShape(8.dp))
          .border(1.dp, Color(0xFF3A454B), RoundedCornerShape(8.dp))
          .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        // The header's settings button only flips the shared flag. On the next recomposition
        // invoke() swaps to SettingsScreen.
        Header(state, green, onReconnect, { showSettingsState.value = true })
        ChannelStrip(state.channels, state.channel, green, onChannel)
        // Passing whether an SOS is active lets the tabs flag it even while another mode is
        // selected.
        MainModeTabs(mainModeState.value, state.activeSos != null, green, red, { mainModeState.value = it })
        if (!permissionState.readyForRadio) {
          // Opens settings first, then asks for a fresh permission check so the settings screen
          // reflects current grants.
          PermissionWarning(permissionState, {
            showSettingsState.value = true
            onRefreshPermissions()
          })
        }
        // Only the selected mode's panel is composed. Radio mode also appends the SOS card below
        // the core panel, while Team and Rescue show the alert inside their own panels.
        when (mainModeState.value) {
          MainMode.Radio -> {
            // weight(1f) lets the mode panel absorb the leftover height, keeping the PTT area and
            // buttons pinned at the bottom.
            RadioCorePanel(state, green, Modifier.fillMaxWidth().weight(1f))
            // Reading activeSos once means the null check and every use below see the same alert.
            val activeSos = state.activeSos
            if (activeSos != null) {
              // Ownership and acknowledgement are derived from selfId, the same way
              // RescueModePanel does it, so both modes show the same buttons for the same alert.
              SosPanel(
                activeSos,
                red,
                activeSos.userId == state.selfId,
                activeSos.acks.any { it.responderId == state.selfId },
                onAckSos,
                onClearSos,
                onDismissSos,
                onOpenMap,
              )
            }
          }
          MainMode.Team -> {
            TeamStatusPanel(state, state.activeSos, green, onOpenMemberMap, Modifier.fillMaxWidth().weight(1f))
          }
          MainMode.Rescue -> {
            // activeSos may be null here, and RescueModePanel then shows its empty message instead
            // of a card.
            RescueModePanel(
              state,
              state.activeSos,
              red,
              onAckSos,
              onClearSos,
              onDismissSos,
              onOpenMap,
              Modifier.fillMaxWidth().weight(1f),
            )
          }
        }
        // Both conditions are required: a pending confirmation with zero queued notes shows no
        // button.
        if (state.resendPendingConfirm && state.queuedVoiceNotes > 0) {
          // The label shows the live count, for example "确认重发 (3)" with three queued notes.
          Button(
            onClick = onConfirmResend,
            modifier = Modifier.fillMaxWidth().height(40.dp),
            colors = ButtonDefaults.buttonColors(containerColor = amber, contentColor = Color(0xFF241600)),
          ) {
            Text("确认重发 (${state.queuedVoiceNotes})")
          }
        }
        // Push-to-talk area: pressing starts transmitting, releasing stops it.
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .height(72.dp)
            .background(
              if (state.pttDown) {
                // The pressed look follows state.pttDown as reported through state, not the local
                // touch, so it shows what the app thinks is transmitting.
                Brush.verticalGradient(listOf(amber, Color(0xFFF1932E)))
              } else {
                // The idle look is a green gradient, in contrast to the amber used while
                // transmitting.
                Brush.verticalGradient(listOf(Color(0xFF91E4B1), Color(0xFF2F8D5C)))
              },
              RoundedCornerShape(8.dp),
            )
            .pointerInput(Unit) {
              // onPttUp runs after tryAwaitRelease whether the press ends in a release or a
              // cancellation, so transmission is never left on when the gesture is interrupted.
              detectTapGestures(
                onPress = {
                  onPttDown()
                  tryAwaitRelease()
                  onPttUp()
                },
              )
            },
          contentAlignment = Alignment.Center,
        ) {
          Text(
            "按住说话",
            color = Color(0xFF06130B),
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
          )
        }
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // SOS and reconnect stay visible in every mode. onSos fires on a plain tap with no
          // confirmation on this screen.
          Button(
            onClick = onSos,
            modifier = Modifier.weight(1f).height(44.dp),
            colors = ButtonDefaults.buttonColors(containerColor = red),
          ) {
            Text("SOS")
          }
          Button(
            onClick = onReconnect,
            modifier = Modifier.weight(1f).height(44.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF303A40)),
          ) {
            Text("重新连接")
          }
        }
        // Status is capped at two lines with an ellipsis so long text cannot push the controls
        // above it off-screen.
        Text(
          buildStatusText(state),
          modifier = Modifier
            .fillMaxWidth()
            .background(dark, RoundedCornerShape(8.dp))
            .padding(9.dp),
          color = Color(0xFFAAB6AE),
          fontSize = 11.sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 2,
        )
      }
    }
  }
}
