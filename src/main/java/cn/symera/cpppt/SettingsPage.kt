/*
 * Enumerates the settings-center pages, each with the title shown for it; declaration order fixes
 * each entry's ordinal and the order returned by values().
 */
package cn.symera.cpppt

// 设置中心的各个页面及其标题
enum class SettingsPage(val title: String) {
	    RadioHub("对讲"),
	    NetworkHub("弱网"),
	    RescueHub("SOS"),
	    SystemHub("系统"),
	    AdvancedHub("高级"),
	    ChannelSecurity("对频密码"),
	    Pairing("一键对频"),
	    Network("弱网与补发"),
	    Pro("专业模式"),
	    Queue("缓存队列"),
	    Headset("耳机与按键"),
	    SosRescue("SOS 救援"),
	    DeviceCheck("设备体检"),
	    ServerStatus("服务器状态"),
	    Floating("悬浮窗"),
	    Permissions("权限"),
	    KeepAlive("后台保活"),
	    Update("更新"),
	    Diagnostics("诊断")
}
