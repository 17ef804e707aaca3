package cn.symera.cpppt.audio

// 其余相同时优先 48000 Hz 采样率
class PreferredRate48kComparator<T>(private val base: Comparator<T>) : Comparator<T> {
    /**
     * Elements must be Numbers; on a base tie 48000 sorts first.
     */
    override fun compare(a: T, b: T): Int = base.compare(a, b).takeIf { it != 0 }
        ?: compareValues((b as Number).toInt() == 48_000, (a as Number).toInt() == 48_000)
}
