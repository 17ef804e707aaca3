/*
 * Shows a floating round push-to-talk button over other apps and maps press and release to the
 * service's requestTalk and releaseTalk. The button's colour and label follow pttDown in the
 * service state. A service has no Activity lifecycle, so this class acts as the LifecycleOwner and
 * SavedStateRegistryOwner that ComposeView needs. show moves that lifecycle to RESUMED and hide
 * moves it back to CREATED, so one instance can be shown again.
 */
package cn.symera.cpppt.service

import android.graphics.PixelFormat
import android.view.*

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.*
import androidx.savedstate.*

import cn.symera.cpppt.detectPttGestures

// 悬浮对讲按钮：按住讲话，松开结束。Service 没有 Activity 的生命周期，这里自己提供给 ComposeView。
internal class PttOverlay(private val service: PttService) : LifecycleOwner, SavedStateRegistryOwner {
    /**
     * Both owners are set on the ComposeView's view tree; composition outside an Activity fails
     * without them.
     */
    private val registry = LifecycleRegistry(this)
    private val savedState = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry: SavedStateRegistry get() = savedState.savedStateRegistry
    private val windowManager = service.getSystemService(WindowManager::class.java)
    internal var view: ComposeView? = null
        private set

    init {
        // Restore has to happen while the lifecycle is still INITIALIZED, so it runs before the
        // state moves to CREATED.
        savedState.performRestore(null)
        registry.currentState = Lifecycle.State.CREATED
    }

    /**
     * A second call while the view is shown does nothing.
     */
    fun show() {
        if (view != null) return
        val composeView = ComposeView(service).apply {
            setViewTreeLifecycleOwner(this@PttOverlay)
            setViewTreeSavedStateRegistryOwner(this@PttOverlay)
            setContent {
                // collectAsState recomposes the button on every service state change.
                val state by service.state.collectAsState()
                Box(
                    Modifier
                        .size(72.dp)
                        .background(if (state.pttDown) Color(0xFFFFB020) else Color(0xFF2E9E5A), CircleShape)
                        .pointerInput(Unit) { detectPttGestures(service::requestTalk, service::releaseTalk) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(if (state.pttDown) "讲话中" else "对讲", color = Color.Black)
                }
            }
        }
        // An application overlay window sized to the button. It is not focusable, so keys and text
        // input keep going to the app underneath. It sits vertically centred at the end edge.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        windowManager.addView(composeView, params)
        // RESUMED is set after the view is attached, so composition starts only once the view is
        // in the window.
        registry.currentState = Lifecycle.State.RESUMED
        view = composeView
    }

    /**
     * When nothing is shown, only the lifecycle state is reset.
     */
    fun hide() {
        view?.let { windowManager.removeView(it) }
        view = null
        registry.currentState = Lifecycle.State.CREATED
    }
}
