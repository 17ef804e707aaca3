/*
 * Holds one geographic fix; timestamp defaults to creation time in epoch milliseconds.
 */
package cn.symera.cpppt.data

data class LocationPoint(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Int? = null,
    val provider: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
)
