/*
 * Immutable snapshot of one user in a channel, holding status readings, network details and
 * location.
 */
package cn.symera.cpppt.data

/**
 * Only id, name and channelId are required; readings left null are unknown.
 */
data class RadioUser(
    val id: String,
    val name: String,
    val channelId: String,
    val toneCode: String = "0000",
    val speaking: Boolean = false,
    val joinedAt: Long? = null,
    val updatedAt: Long? = null,
    val batteryLevel: Int? = null,
    val batteryCharging: Boolean = false,
    val networkLevel: String = "",
    val networkScore: Int? = null,
    val latencyMs: Long? = null,
    val route: String = "",
    val mode: String = "",
    val location: LocationPoint? = null,
    val locationUpdatedAt: Long? = null
)
