/*
 * Turns a diagnostics upload result into state and refreshes the notification.
 */
package cn.symera.cpppt.service

// 把诊断包上传结果写回界面状态
internal fun PttService.applyDiagnosticsUpload(result: Result<String>) {
    // A failure or a blank ID counts as failed, and the old ID stays.
    val id = result.getOrNull().orEmpty()
    _state.value = _state.value.copy(
        event = if (id.isNotBlank()) "诊断已上传：$id" else "诊断上传失败",
        diagnosticUploading = false,
        lastDiagnosticId = if (id.isBlank()) _state.value.lastDiagnosticId else id,
    )
    refreshNotification()
}
