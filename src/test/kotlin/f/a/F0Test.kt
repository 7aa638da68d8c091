package f.a

import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.coroutines.EmptyCoroutineContext

class F0Test {
    @Test
    fun awaitGetsTheValueCompletedLaterAndRethrowsAFailure() = runBlocking {
        val deferred = f0<Int>(EmptyCoroutineContext, true)
        val waiting = async { deferred.C() }
        yield()
        deferred.resumeWith(Result.success(7))
        assertEquals(7, waiting.await())
        assertEquals(7, deferred.C())

        val failing = f0<Int>(EmptyCoroutineContext, true)
        val waitingForFailure = async { runCatching { failing.C() } }
        yield()
        failing.resumeWith(Result.failure(IllegalStateException("broken")))
        assertEquals("broken", waitingForFailure.await().exceptionOrNull()?.message)
        assertEquals("broken", runCatching { failing.C() }.exceptionOrNull()?.message)
    }
}
