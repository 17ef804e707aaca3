package cn.symera.cpppt.service

internal class IncomingAudioServerSeqComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Frames without a server sequence number sort after all numbered ones.
        fun key(value: T): Long {
            // Cast is unchecked, so a non-IncomingAudioFrame element throws ClassCastException.
            val frame = value as PttService.IncomingAudioFrame
            return if (frame.serverSeq > 0L) frame.serverSeq else Long.MAX_VALUE
        }
        return compareValues(key(a), key(b))
    }
}
