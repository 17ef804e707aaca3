/*
 * Adds a tie-breaker to another frame comparator: frames that the previous comparator ranks equal
 * are ordered by receive time, earliest first.
 */
package cn.symera.cpppt.service

internal class IncomingAudioThenByComparator(
    private val previous: Comparator<PttService.IncomingAudioFrame>
) : Comparator<PttService.IncomingAudioFrame> {
    override fun compare(a: PttService.IncomingAudioFrame, b: PttService.IncomingAudioFrame): Int {
        val result = previous.compare(a, b)
        if (result != 0) return result
        return compareValues(a.receivedAt, b.receivedAt)
    }
}
