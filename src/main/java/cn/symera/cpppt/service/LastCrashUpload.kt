package cn.symera.cpppt.service

// 上次崩溃的诊断上传成功后，更新提示与诊断 ID。
internal fun PttService.applyLastCrashUpload(id: String) {
    // Leaves diagnosticUploading unchanged and stores id even if blank.
    _state.value = _state.value.copy(
        event = "上次崩溃诊断已上传：$id",
        lastDiagnosticId = id,
    )
    refreshNotification()
}
