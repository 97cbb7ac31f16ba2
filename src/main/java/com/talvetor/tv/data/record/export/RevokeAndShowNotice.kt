/*
 * Cancels the remote job first, then shows the user a notice.
 */
package com.talvetor.tv.data.record.export

private suspend fun HomeRecordingExportActivity.revokeAndShowNotice() {
    cancelRemote()
    show("Доступ отозван. Оригинал сохранён; проверьте папку при неизвестном результате")
}
