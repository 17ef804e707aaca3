/*
 * Stateless Compose pieces of the radio screen: a header, channel chips, mode tabs, a permission
 * banner, the core radio readout, an SOS card, a team list, a rescue track view and a status-line
 * builder. Each one reads values from RadioUiState or SosAlert and reports taps only through the
 * lambdas passed in. None keeps state of its own beyond scroll positions. For the rescue view,
 * projectTrack maps the whole track into a unit square once, and drawLocationPoint then places one
 * pin from that shared list inside a square centred on the canvas. TeamStatusPanel measures each
 * member's great-circle distance from the local user with distanceMeters.
 */
package cn.symera.cpppt

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.symera.cpppt.data.*
import kotlin.math.*

private val Chip = Color(0xFF2A3531)
/**
 * One rounded shape shared by chips, panels and buttons, so every element in this file has the
 * same corner radius.
 */
private val Shape = RoundedCornerShape(8.dp)
private val Muted = Color(0xFF9FB0A8)
private val Warn = Color(0xFFFF6E6E)

@Composable
internal fun Header(state: RadioUiState, green: Color, onReconnect: () -> Unit, onOpenSettings: () -> Unit) {
  Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    Column(Modifier.weight(1f)) {
      Text(state.callSign, fontSize = 18.sp, fontWeight = FontWeight.Bold)
      // The channel and network line works as the reconnect control, but only while disconnected:
      // clicks are disabled when connected, and the amber colour marks the tappable state.
      Text(
        "${state.channel.name} · ${state.networkState}",
        Modifier.clickable(enabled = !state.connected, onClick = onReconnect),
        color = if (state.connected) green else Color(0xFFFFB300),
        fontSize = 13.sp,
      )
    }
    Button(onOpenSettings, colors = ButtonDefaults.buttonColors(containerColor = Chip, contentColor = Color.White)) { Text("设置") }
  }
}

@Composable
internal fun ChannelStrip(channels: List<Channel>, current: Channel, green: Color, onChannel: (String) -> Unit) {
  Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
    channels.forEach { c ->
      val on = c.id == current.id
      Text(
        c.name,
        Modifier.background(if (on) green else Chip, RoundedCornerShape(16.dp)).clickable { onChannel(c.id) }.padding(12.dp, 6.dp),
        color = if (on) Color.Black else Color.White,
        fontWeight = if (on) FontWeight.Bold else null,
      )
    }
  }
}

@Composable
internal fun MainModeTabs(mode: MainMode, sosActive: Boolean, green: Color, red: Color, onMode: (MainMode) -> Unit) {
  Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
    MainMode.entries.forEach { m ->
      val bg = if (m == MainMode.Rescue && sosActive) red else if (m == mode) green else Chip
      Text(
        m.label,
        Modifier.weight(1f).background(bg, Shape).clickable { onMode(m) }.padding(8.dp),
        color = if (bg == green) Color.Black else Color.White,
        textAlign = TextAlign.Center,
        fontWeight = if (m == mode) FontWeight.Bold else null,
      )
    }
  }
}

@Composable
internal fun PermissionWarning(permissionState: PermissionState, onClick: () -> Unit) {
  Text(
    "⚠ ${permissionState.summary}，点此处理",
    Modifier.fillMaxWidth().background(Color(0xFF4A3A00), Shape).clickable(onClick = onClick).padding(8.dp),
    color = Color(0xFFFFE08A),
    fontSize = 13.sp,
  )
}

@Composable
internal fun RadioCorePanel(state: RadioUiState, green: Color, modifier: Modifier) {
  val talk = state.talkState
  Column(modifier.background(Chip, Shape).verticalScroll(rememberScrollState()).padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Text(state.channel.name, color = green, fontSize = 26.sp, fontWeight = FontWeight.Black)
    Text(
      when {
        // pttDown is checked first, so the user's own transmission outranks a remote speaker. A
        // remote talker with no speakerName falls back to the generic label.
        state.pttDown -> "发言中"
        talk.active -> "${talk.speakerName ?: "对方"} 正在讲话"
        else -> "空闲"
      },
      fontSize = 18.sp,
      fontWeight = FontWeight.Bold,
      color = if (state.pttDown || talk.active) Color(0xFFFFB300) else Color.White,
    )
    Box(Modifier.fillMaxWidth().height(6.dp).background(Color(0xFF0E1412), Shape)) {
      // The clamp keeps the bar inside the track: a level of 1.4 draws full width and -0.2 draws
      // nothing.
      Box(Modifier.fillMaxWidth(state.voiceLevel.coerceIn(0f, 1f)).height(6.dp).background(green, Shape))
    }
    Text("成员 ${state.members.size}: " + state.members.joinToString("、") { it.name + if (it.speaking) "(讲)" else "" }, fontSize = 13.sp)
    Text("缓存语音 ${state.queuedVoiceNotes} · SOS 缓存 ${state.queuedSosAlerts}", fontSize = 13.sp, color = Muted)
    if (state.resendInProgress) Text(state.resendProgress, fontSize = 13.sp, color = green)
    Text("网络 ${state.networkProfile.level}" + (state.latencyMs?.let { " · ${it}ms" } ?: ""), fontSize = 13.sp, color = Muted)
  }
}

@Composable
private fun RowScope.SmallButton(text: String, color: Color, enabled: Boolean = true, onClick: () -> Unit) {
  Button(
    onClick,
    Modifier.weight(1f),
    enabled = enabled,
    colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White),
    contentPadding = PaddingValues(2.dp),
  ) { Text(text, fontSize = 12.sp, maxLines = 1) }
}

@Composable
internal fun SosPanel(
  alert: SosAlert,
  red: Color,
  isOwn: Boolean,
  acked: Boolean,
  onAckSos: (String, String) -> Unit,
  onClearSos: (String, Boolean) -> Unit,
  onDismissSos: (String) -> Unit,
  onOpenMap: (SosAlert) -> Unit,
) {
  Column(Modifier.fillMaxWidth().border(2.dp, red, Shape).padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Text("SOS · ${alert.userName}", color = red, fontWeight = FontWeight.Black, fontSize = 16.sp)
    Text(alert.message)
    // The responder list is shown only when acks is non-empty. With ackCount 2 and acks A (coming)
    // and B (received), the text reads "已响应 2: A(前往)、B". With no acks it reads just "已响应 0".
    Text(
      "已响应 ${alert.ackCount}" + alert.acks.joinToString("、", ": ") { it.responderName + if (it.status == "coming") "(前往)" else "" }
        .takeIf { alert.acks.isNotEmpty() }.orEmpty(),
      fontSize = 12.sp,
      color = Muted,
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
      // The user's own alert offers only end and cancel, and these two differ solely in the
      // Boolean passed to onClearSos. Other users' alerts get acknowledge and dismiss actions
      // instead.
      if (isOwn) {
        SmallButton("结束 SOS", red) { onClearSos(alert.id, false) }
        SmallButton("取消 SOS", Chip) { onClearSos(alert.id, true) }
      } else {
        // Once the user has acknowledged, the receive button is disabled, but "coming" stays
        // enabled, so a responder can still upgrade a received ack.
        SmallButton(if (acked) "已收到" else "收到", red, !acked) { onAckSos(alert.id, "received") }
        SmallButton("前往", red) { onAckSos(alert.id, "coming") }
        SmallButton("忽略", Chip) { onDismissSos(alert.id) }
      }
      if (alert.location != null) SmallButton("地图", Chip) { onOpenMap(alert) }
    }
  }
}

/**
 * Haversine distance on a sphere of radius 6,371,000 m, where r converts degrees to radians. For
 * example, two points 0.01° of latitude apart on the same meridian give about 1112 m.
 */
private fun distanceMeters(a: LocationPoint, b: LocationPoint): Double {
  val r = Math.PI / 180
  val h = sin((b.latitude - a.latitude) * r / 2).let { it * it } +
    cos(a.latitude * r) * cos(b.latitude * r) * sin((b.longitude - a.longitude) * r / 2).let { it * it }
  return 2 * 6_371_000.0 * asin(sqrt(h))
}

@Composable
internal fun TeamStatusPanel(state: RadioUiState, activeSos: SosAlert?, green: Color, onOpenMemberMap: (RadioUser) -> Unit, modifier: Modifier) {
  // here is null when the local user is missing from members or has no location, and then no
  // member gets a distance or a drift warning.
  val here = state.members.find { it.id == state.selfId }?.location
  Column(modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
    if (state.members.isEmpty()) Text("暂无成员", color = Muted)
    state.members.forEach { m ->
      val d = if (m.id != state.selfId && here != null) m.location?.let { distanceMeters(here, it) } else null
      Row(Modifier.fillMaxWidth().background(Chip, Shape).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
          Text(
            m.name + (if (m.id == state.selfId) " (我)" else "") + (if (m.id == activeSos?.userId) " SOS" else ""),
            color = if (m.id == activeSos?.userId) Warn else if (m.speaking) green else Color.White,
            fontWeight = FontWeight.Bold,
          )
          // Missing fields are dropped, and a blank network level counts as missing. Distances
          // below 1000 m show whole metres, so 987.4 becomes "987 m", and larger ones show
          // kilometres, so 1534.6 becomes "1.5 km". If every field is missing, a placeholder is
          // shown.
          Text(
            listOfNotNull(
              m.batteryLevel?.let { "电量 $it%" + if (m.batteryCharging) "⚡" else "" },
              m.networkLevel.ifBlank { null }?.let { "网络 $it" },
              m.latencyMs?.let { "${it}ms" },
              d?.let { if (it < 1000) "${it.roundToInt()} m" else "%.1f km".format(it / 1000) },
            ).joinToString(" · ").ifEmpty { "暂无状态" },
            fontSize = 12.sp,
            color = Muted,
          )
          // The comparison is strict, so a member exactly at teamAlertDistanceMeters gets no
          // warning.
          if (d != null && d > state.teamAlertDistanceMeters) Text("超出 ${state.teamAlertDistanceMeters} 米", color = Warn, fontSize = 12.sp)
        }
        if (m.location != null) {
          Button({ onOpenMemberMap(m) }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3A4843), contentColor = Color.White)) { Text("地图") }
        }
      }
    }
  }
}

@Composable
internal fun RescueModePanel(
  state: RadioUiState,
  activeSos: SosAlert?,
  red: Color,
  onAckSos: (String, String) -> Unit,
  onClearSos: (String, Boolean) -> Unit,
  onDismissSos: (String) -> Unit,
  onOpenMap: (SosAlert) -> Unit,
  modifier: Modifier,
) {
  Column(modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    if (activeSos == null) Text("暂无 SOS", color = Muted, fontSize = 16.sp) else {
      // Ownership and acknowledgement are derived by comparing the alert's userId and its
      // responders' ids with selfId.
      SosPanel(activeSos, red, activeSos.userId == state.selfId, activeSos.acks.any { it.responderId == state.selfId }, onAckSos, onClearSos, onDismissSos, onOpenMap)
      // A missing track falls back to the single last location. If both are absent, points is
      // empty and only the placeholder text is drawn.
      val points = activeSos.track.ifEmpty { listOfNotNull(activeSos.location) }
      val pins = projectTrack(points)
      Box(Modifier.fillMaxWidth().height(200.dp).background(Color(0xFF0B1210), Shape)) {
        if (points.isEmpty()) Text("暂无轨迹", Modifier.align(Alignment.Center), color = Muted)
        // Each point gets its own full-size Canvas stacked in the Box. Only the last point is
        // labelled, with the alerting user's name.
        points.forEachIndexed { i, p ->
          Canvas(Modifier.matchParentSize(), onDraw = LocationPointDrawLambda(p, i, pins, if (i == points.lastIndex) activeSos.userName else null, p.timestamp))
        }
      }
    }
  }
}

/**
 * A track point's position in a 0..1 square, with x to the right and y downward.
 */
internal data class HistoryOpPin(val x: Float, val y: Float)

/** Projects the track into 0..1 with one scale for both axes, so the shape keeps its aspect. */
private fun projectTrack(points: List<LocationPoint>): List<HistoryOpPin> {
  if (points.isEmpty()) return emptyList()
  /**
   * k is the cosine of the mean latitude. It shrinks longitude degrees to the ground length of a
   * latitude degree, so east-west and north-south extents compare fairly.
   */
  val k = cos(Math.toRadians(points.sumOf { it.latitude } / points.size))
  val minLat = points.minOf { it.latitude }
  val maxLat = points.maxOf { it.latitude }
  val minLon = points.minOf { it.longitude }
  val maxLon = points.maxOf { it.longitude }
  /**
   * A single point, or identical points, gives a span of 0. The value 1.0 then avoids a division
   * by zero, and every pin sits at the centre.
   */
  val span = max((maxLat - minLat), (maxLon - minLon) * k).takeIf { it > 0 } ?: 1.0
  return points.map {
    // Points are centred on 0.5 and scaled by 0.8, leaving a 10% margin on each side, and y is
    // negated because screen y grows downward. For example, latitudes 30.00 and 30.01 at one
    // longitude give y values of 0.9 and 0.1, and x is 0.5 for both.
    HistoryOpPin(
      (0.5 + ((it.longitude - (minLon + maxLon) / 2) * k / span) * 0.8).toFloat(),
      (0.5 - ((it.latitude - (minLat + maxLat) / 2) / span) * 0.8).toFloat(),
    )
  }
}

internal fun drawLocationPoint(point: LocationPoint, index: Int, items: List<HistoryOpPin>, label: String?, timestamp: Long, drawScope: DrawScope) {
  // An index with no matching pin draws nothing.
  val pin = items.getOrNull(index) ?: return
  with(drawScope) {
    // Pins are placed in the largest centred square. On a 400×200 canvas, s is 200 and the square
    // starts 100 px from the left.
    val s = min(size.width, size.height)
    fun at(p: HistoryOpPin) = Offset((size.width - s) / 2 + p.x * s, (size.height - s) / 2 + p.y * s)
    val c = at(pin)
    val line = Color(0xFF4FC3F7)
    // Each point draws the segment back to its predecessor, so together the stacked canvases form
    // the full polyline.
    if (index > 0) drawLine(line, at(items[index - 1]), c, strokeWidth = 4f)
    val last = index == items.lastIndex
    // The last pin is the newest position and is drawn larger and red. All others are small blue
    // dots.
    drawCircle(if (last) Color(0xFFE53935) else line, if (last) 12f else 5f, c)
    if (label != null) {
      // Text goes through the platform Paint on the native canvas, offset 16 px up and right of
      // the dot so it does not cover it.
      val paint = Paint().apply { color = android.graphics.Color.WHITE; textSize = 30f; isAntiAlias = true }
      drawContext.canvas.nativeCanvas.drawText(label, c.x + 16f, c.y - 16f, paint)
    }
  }
}

/**
 * Joins the present parts with " · " and drops null or blank entries. Resend progress appears only
 * while a resend runs, so event "Joined", state "online" and latency 80 give "Joined · online ·
 * 80ms".
 */
internal fun buildStatusText(state: RadioUiState): String =
  listOf(
    state.event,
    state.networkState,
    state.latencyMs?.let { "${it}ms" },
    state.lastError,
    state.resendProgress.takeIf { state.resendInProgress },
  ).filterNot { it.isNullOrBlank() }.joinToString(" · ")
