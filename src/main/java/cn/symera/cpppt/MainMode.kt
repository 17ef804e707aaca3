package cn.symera.cpppt

// ===== 主界面模式：对讲 / 车队 / 救援 =====
enum class MainMode(val label: String) {
    /**
     * Each label holds the shown text, separate from the constant name.
     */
    Radio("对讲"),
    Team("车队"),
    Rescue("救援")
}
