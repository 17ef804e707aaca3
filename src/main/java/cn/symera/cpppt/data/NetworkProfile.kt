/*
 * Holds a network quality rating as level, score, suggestion and update time.
 */
package cn.symera.cpppt.data

data class NetworkProfile(
    val level: String = "未知",
    val score: Int = 0,
    val suggestion: String = "等待网络检测",
    val updatedAt: Long = 0L,
)
