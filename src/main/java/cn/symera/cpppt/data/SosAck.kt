/*
 * Records one responder's acknowledgement; its timestamp is taken at construction and status
 * defaults to "received".
 */
package cn.symera.cpppt.data

data class SosAck(
    val responderId: String,
    val responderName: String,
    val createdAt: Long = System.currentTimeMillis(),
    val location: LocationPoint? = null,
    val status: String = "received"
)
