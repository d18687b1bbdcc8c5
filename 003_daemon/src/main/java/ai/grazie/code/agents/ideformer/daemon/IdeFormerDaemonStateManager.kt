/*
 * Guards one shared daemon state with a coroutine mutex, so each action reads and replaces it
 * without overlapping another.
 */
package ai.grazie.code.agents.ideformer.daemon

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class IdeFormerDaemonStateManager {
    private val mutex = Mutex()
    private var currentState = IdeFormerDaemonState()

    /**
     * If action throws, currentState is left unchanged and withLock still releases the mutex.
     */
    suspend fun <T> withStateLockResult(action: suspend (IdeFormerDaemonState) -> Pair<IdeFormerDaemonState, T>) = mutex.withLock {
        val (outputState, result) = action(currentState)
        currentState = outputState
        result
    }

    suspend inline fun withStateLock(crossinline action: suspend (IdeFormerDaemonState) -> IdeFormerDaemonState) = withStateLockResult { state -> action(state) to Unit }
}
