/*
 * Drives the app through a Robolectric host against a local test server, checking settings pages,
 * server-backed services and their failure messages. Tests seed server data through the http
 * helper, call service methods, then wait on shared state until the asynchronous result lands.
 * Failure cases stop the server first, so each request takes its error branch.
 */
package cn.symera.cpppt

import android.app.NotificationManager
import android.provider.Settings
import cn.symera.cpppt.diagnostics.CrashReporter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class SettingsServicesTest : AppTest() {
    // Sends one request to the loopback test server and parses the reply as JSON; an error status
    // throws, because inputStream is always read.
    private fun http(method: String, path: String, body: JSONObject? = null): JSONObject {
        val connection = URL("http://127.0.0.1:3901$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        // Output is enabled only when a body is given, so GET requests send none.
        if (body != null) connection.apply { doOutput = true }.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    @Test
    fun settingsPagesOpenFromTheirHubsAndReachTheService() {
        // Overlay permission is granted up front so turning on the floating button can attach its
        // view.
        ShadowSettings.setCanDrawOverlays(true)
        host.click("设置")
        host.click("系统")
        host.click("后台保活")
        // The second click on the same label is what turns keep-alive on, as the assertion below
        // shows.
        host.click("后台保活")
        assertTrue(state.keepAliveEnabled && ShadowPowerManager.getLatestWakeLock().isHeld)
        host.click("电池优化设置")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(host.app).nextStartedActivity.action)
        host.click("返回")
        host.click("悬浮窗")
        host.click("悬浮对讲按钮")
        assertTrue(state.floatingWindowEnabled && host.service.overlay!!.view!!.isAttachedToWindow)
        // Two backs climb from the floating-window page to the hub that lists the weak-network
        // entry.
        host.click("返回")
        host.click("返回")
        host.click("弱网")
        host.click("弱网与补发")
        host.click("补发前确认")
        // The confirmation starts on, so one click turns it off.
        assertFalse(state.resendConfirmRequired)
        // Backgrounding makes the service post a notification whose title joins the channel and
        // the network state.
        host.service.setAppForeground(false)
        val notification = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals("CH 01 · 实时", shadowOf(notification).contentTitle)
    }

    @Test
    fun configUpdateDiagnosticsCrashStatusAndDeviceCheckUseTheServer() {
        http("PUT", "/api/config", JSONObject().put("message", "新配置"))
        host.service.refreshRemoteConfig(true)
        host.waitFor { state.remoteConfigMessage == "新配置" && state.event.startsWith("已同步远程配置") }
        host.service.checkForUpdate()
        // With no release posted, the check finds nothing and updateInfo stays null.
        host.waitFor { !state.updateChecking }
        assertNull(state.updateInfo)
        http("POST", "/api/releases", JSONObject().put("versionCode", 2).put("versionName", "1.1").put("apkUrl", "http://127.0.0.1/a.apk"))
        host.service.checkForUpdate()
        host.waitFor { state.event == "发现新版本 1.1" }
        assertEquals("http://127.0.0.1/a.apk", state.updateInfo!!.apkUrl)
        host.service.uploadDiagnostics()
        host.waitFor { state.event.startsWith("诊断已上传：") }
        assertEquals("ch-01", http("GET", "/api/diagnostics/${state.lastDiagnosticId}").getString("channel"))
        host.service.refreshServerStatus()
        host.waitFor { state.serverStatus.ok }
        assertTrue(state.serverStatus.users >= 1 && state.serverStatus.rooms >= 1)
        host.service.runDeviceCheck()
        // The device check gets both real time and a second of main-looper time before its result
        // is awaited.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        host.waitFor { state.deviceCheck.checkedAt > 0 }
        assertTrue(state.deviceCheck.microphone && state.deviceCheck.network && state.deviceCheck.captureQuality > 0)
        // Clearing the default handler first means the handler read back below is the one
        // CrashReporter installs.
        Thread.setDefaultUncaughtExceptionHandler(null)
        CrashReporter.install(host.app)
        // The handler is called directly instead of throwing, so the test thread survives the
        // simulated crash.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val before = state.lastDiagnosticId
        // Reconnecting uploads the stored crash as a new diagnostic and clears it; the wait sees
        // this as a changed lastDiagnosticId.
        host.click("重新连接")
        host.waitFor { CrashReporter.lastCrash(host.app) == null && state.lastDiagnosticId != before }
        assertTrue("boom" in http("GET", "/api/diagnostics/${state.lastDiagnosticId}").getString("crash"))
    }

    @Test
    fun serverFailuresAreShown() {
        StubServer.stop()
        host.waitFor { !state.connected }
        host.service.refreshRemoteConfig(true)
        host.waitFor { state.event == "远程配置同步失败，继续使用本地配置" }
        host.service.checkForUpdate()
        host.waitFor { state.event == "检查更新失败，请稍后重试" }
        host.service.uploadDiagnostics()
        host.waitFor { state.event == "诊断上传失败" }
        host.service.refreshServerStatus()
        host.waitFor { state.event.startsWith("服务器不可达") }
    }

    @Test
    fun backAsksOnceThenMinimizes() {
        // The first back press only shows a toast; the second minimizes without finishing the
        // activity.
        host.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("再滑一次最小化，对讲会继续后台运行", ShadowToast.getTextOfLatestToast())
        host.activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(host.activity.isFinishing)
    }
}
