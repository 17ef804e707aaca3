package cn.symera.cpppt

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Push-to-talk: [onPttDown] when pressed, [onPttUp] once the press is released or cancelled. */
internal suspend fun PointerInputScope.detectPttGestures(onPttDown: () -> Unit, onPttUp: () -> Unit) =
    detectTapGestures(
      onPress = {
        onPttDown()
        tryAwaitRelease()
        onPttUp()
      }
    )
