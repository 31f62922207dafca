/*
 * Waits for the given job, then replies to the request, and a null job always counts as failure.
 */
package com.bratevel.app.ui

import kotlinx.coroutines.Job

/** Ждёт завершения обновления серверов и отвечает на запрос с его результатом. */
internal suspend fun AppViewModel.replyAfterServerRefresh(completion: Job?, requestId: String) {
    completion?.join()
    val success = completion != null && _state.value.serversRefreshSucceeded
    refreshServersReply(requestId, success)
}
