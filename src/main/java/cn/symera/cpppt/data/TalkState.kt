/*
 * Holds who has the talk floor and until when; it defaults to inactive with no speaker.
 */
package cn.symera.cpppt.data

data class TalkState(
    val active: Boolean = false,
    val speakerId: String? = null,
    val speakerName: String? = null,
    val expiresAt: Long? = null
)
