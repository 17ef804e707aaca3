package cn.symera.cpppt

// 后台保活说明：标题与操作步骤
data class KeepAliveGuide(
    val title: String,
    val steps: List<String>
)
