/*
 * Describes an offered app release; size and forceUpdate default to zero and false.
 */
package cn.symera.cpppt.data

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val title: String,
    val notes: List<String>,
    val apkUrl: String,
    val size: Long = 0L,
    val forceUpdate: Boolean = false,
)
