package cn.symera.cpppt.audio

// 其余相同时优先 48000 Hz 采样率
class PreferredRate48kComparator(private val base: Comparator<Int>) : Comparator<Int> {
    /**
     * On a base tie 48000 sorts first.
     */
    override fun compare(a: Int, b: Int): Int = base.compare(a, b).takeIf { it != 0 }
        ?: compareValues(b == 48_000, a == 48_000)
}
