package cn.symera.cpppt.service

internal class IncomingAudioThenByComparator<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Arrival time only breaks ties; earlier receivedAt sorts first.
        val result = previous.compare(a, b)
        if (result != 0) return result
        val frameA = a as PttService.IncomingAudioFrame
        val frameB = b as PttService.IncomingAudioFrame
        return compareValues(frameA.receivedAt, frameB.receivedAt)
    }
}
