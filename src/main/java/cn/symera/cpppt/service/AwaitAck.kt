package cn.symera.cpppt.service

import kotlinx.coroutines.CompletableDeferred

private suspend fun PttService.awaitAck(deferred: CompletableDeferred<Boolean>): Boolean {
    // A cancelled deferred throws CancellationException rather than returning false.
    return deferred.await()
}
