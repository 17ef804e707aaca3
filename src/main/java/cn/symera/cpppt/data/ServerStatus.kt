/*
 * Immutable server status snapshot whose defaults mean not ok, with no latency measured.
 */
package cn.symera.cpppt.data

data class ServerStatus(
    val ok: Boolean = false,
    val users: Int = 0,
    val rooms: Int = 0,
    val latencyMs: Long? = null,
    val checkedAt: Long = 0L,
    val message: String = ""
)
