/*
 * Checks that await on a DeferredCoroutine suspends until resumeWith completes it, then returns
 * the value or throws the failure, both to the waiting coroutine and to later callers.
 */
package f.a

import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.coroutines.EmptyCoroutineContext

class DeferredCoroutineTest {
    @Test
    fun awaitGetsTheValueCompletedLaterAndRethrowsAFailure() = runBlocking {
        val deferred = DeferredCoroutine<Int>(EmptyCoroutineContext, true)
        val waiting = async { deferred.await() }
        // yield lets the async block start and suspend in await before the coroutine completes, so
        // the suspending path is the one exercised.
        yield()
        deferred.resumeWith(Result.success(7))
        assertEquals(7, waiting.await())
        assertEquals(7, deferred.await())

        val failing = DeferredCoroutine<Int>(EmptyCoroutineContext, true)
        val waitingForFailure = async { runCatching { failing.await() } }
        yield()
        failing.resumeWith(Result.failure(IllegalStateException("broken")))
        assertEquals("broken", waitingForFailure.await().exceptionOrNull()?.message)
        assertEquals("broken", runCatching { failing.await() }.exceptionOrNull()?.message)
    }
}
