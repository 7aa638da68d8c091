// Stand-ins for the obfuscated kotlinx.coroutines internals that f0 extends and calls. The work is
// handed on to kotlinx.coroutines: a CompletableDeferred holds the result and runs the handlers.
package f.a

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

/** A deferred result. */
interface e0<out T> {
    suspend fun C(): T
}

/** The state of a coroutine that has not completed. */
object v0

/** The state of a coroutine that failed with cause b. */
class o(val b: Throwable)

/** Debug settings: b tells whether stack traces are recovered. */
object c0 {
    val b = false
}

/** Unboxes a completed state. */
object e1 {
    fun a(state: Any?): Any? = state
}

/** The coroutine base: resuming it completes it. */
open class b<T>(parentContext: CoroutineContext, @Suppress("UNUSED_PARAMETER") active: Boolean) : Continuation<T> {
    private val deferred = CompletableDeferred<T>(parentContext[Job])
    override val context: CoroutineContext = parentContext + deferred

    override fun resumeWith(result: Result<T>) {
        result.fold({ deferred.complete(it) }, { deferred.completeExceptionally(it) })
    }

    /** The state: v0 while incomplete, o after a failure, else the value. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun r(): Any? {
        if (!deferred.isCompleted) return v0
        val cause = deferred.getCompletionExceptionOrNull()
        return if (cause != null) o(cause) else deferred.getCompleted()
    }

    /** Starts the coroutine; 0 means there is nothing to retry. */
    fun I(@Suppress("UNUSED_PARAMETER") state: Any?): Int {
        deferred.start()
        return 0
    }

    /** Registers a completion handler. */
    @OptIn(InternalCoroutinesApi::class)
    fun w(onCancelling: Boolean, invokeImmediately: Boolean, handler: (Throwable?) -> Unit): DisposableHandle =
        deferred.invokeOnCompletion(onCancelling, invokeImmediately, handler)
}

class d1 {
    /** The continuation of a coroutine that awaits job: it resumes the caller exactly once. */
    class a<T>(private val delegate: Continuation<T>, @Suppress("UNUSED_PARAMETER") job: b<*>) : Continuation<T> {
        private val decision = AtomicReference<Any?>(UNDECIDED)
        override val context: CoroutineContext get() = delegate.context

        /** Runs handler when the awaiting coroutine's own job completes. */
        fun m(handler: (Throwable?) -> Unit) {
            context[Job]?.invokeOnCompletion(handler)
        }

        override fun resumeWith(result: Result<T>) {
            if (decision.compareAndSet(UNDECIDED, result)) return
            if (decision.compareAndSet(SUSPENDED, RESUMED)) delegate.resumeWith(result)
        }

        /** COROUTINE_SUSPENDED, or the result when it came first. */
        @Suppress("UNCHECKED_CAST")
        fun l(): Any? {
            if (decision.compareAndSet(UNDECIDED, SUSPENDED)) return COROUTINE_SUSPENDED
            return (decision.get() as Result<T>).getOrThrow()
        }

        private companion object {
            val UNDECIDED = Any()
            val SUSPENDED = Any()
            val RESUMED = Any()
        }
    }
}

/** A handler that disposes handle. */
class m0(private val handle: DisposableHandle) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) = handle.dispose()
}

/** The handler that resumes cont with job's value or failure. */
class m1<T>(private val job: b<T>, private val cont: d1.a<T>) : (Throwable?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(cause: Throwable?) {
        val state = job.r()
        cont.resumeWith(if (state is o) Result.failure(state.b) else Result.success(e1.a(state) as T))
    }
}
