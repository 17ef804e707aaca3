/*
 * Immutable app settings; every field has a default, so a partial config still builds.
 */
package cn.symera.cpppt.data

data class RemoteAppConfig(
    val version: Int = 1,
    val minAndroidVersionCode: Int = 1,
    val message: String = "",
    val audio: RemoteAudioConfig = RemoteAudioConfig(),
    val updatedAt: String = ""
)
