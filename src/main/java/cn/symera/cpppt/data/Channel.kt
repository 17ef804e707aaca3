/*
 * Immutable channel record, built from server JSON by PttService.toChannel.
 */
package cn.symera.cpppt.data

data class Channel(
    val id: String,
    val name: String,
    val defaultName: String,
)
