/*
 * Suspends until the acknowledgement deferred completes, then returns its result.
 */
package cn.symera.cpppt.service

import kotlinx.coroutines.CompletableDeferred

internal suspend fun PttService.awaitAck(deferred: CompletableDeferred<Boolean>): Boolean {
    return deferred.await()
}
