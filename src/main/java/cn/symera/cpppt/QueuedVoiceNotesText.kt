package cn.symera.cpppt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.symera.cpppt.data.RadioUiState

/** Button label offering to resend the voice notes still waiting in the queue. */
@Composable
internal fun RowScope.QueuedVoiceNotesText(
  state: RadioUiState
) {
  // The count is joined as plain digits; three queued notes show "补发 3 条缓存语音".
  Text("补发 " + state.queuedVoiceNotes + " 条缓存语音",fontSize = 13.sp, fontWeight = FontWeight.Black)
}
