/*
 * Immutable snapshot of one emergency call, holding its acknowledgements, location track and
 * cleared state.
 */
package cn.symera.cpppt.data

/**
 * updatedAt defaults to the same createdAt value; ackCount is set apart from acks, so nothing here
 * keeps them equal.
 */
data class SosAlert(
    val id: String,
    val userId: String,
    val userName: String,
    val message: String = "紧急呼叫",
    val location: LocationPoint? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val ackCount: Int = 0,
    val acks: List<SosAck> = emptyList(),
    val track: List<LocationPoint> = emptyList(),
    val cleared: Boolean = false,
    val clearedBy: String? = null
)
