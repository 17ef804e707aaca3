package cn.symera.cpppt.service

internal class IncomingAudioServerSeqComparator : Comparator<PttService.IncomingAudioFrame> {
    override fun compare(a: PttService.IncomingAudioFrame, b: PttService.IncomingAudioFrame): Int {
        // Frames without a server sequence number sort after all numbered ones.
        fun key(frame: PttService.IncomingAudioFrame): Long =
            if (frame.serverSeq > 0L) frame.serverSeq else Long.MAX_VALUE
        return compareValues(key(a), key(b))
    }
}
