// Stand-ins for the obfuscated kotlinx.coroutines internals that DeferredCoroutine extends and calls.
// The work is handed on to kotlinx.coroutines: a CompletableDeferred holds the result and runs the handlers.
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
interface Deferred<out T> {
    suspend fun await(): T
}

/** The state of a coroutine that has not completed. */
object Incomplete

/** The state of a coroutine that failed with cause. */
class CompletedExceptionally(val cause: Throwable)

/** Debug setting: whether stack traces are recovered. */
val RECOVER_STACK_TRACES = false

/** Unboxes a completed state. */
fun unboxState(state: Any?): Any? = state

/** The coroutine base: resuming it completes it. */
open class AbstractCoroutine<T>(parentContext: CoroutineContext, @Suppress("UNUSED_PARAMETER") active: Boolean) : Continuation<T> {
    private val deferred = CompletableDeferred<T>(parentContext[Job])
    override val context: CoroutineContext = parentContext + deferred

    override fun resumeWith(result: Result<T>) {
        result.fold({ deferred.complete(it) }, { deferred.completeExceptionally(it) })
    }

    /** Incomplete while incomplete, CompletedExceptionally after a failure, else the value. */
    val state: Any?
        @OptIn(ExperimentalCoroutinesApi::class)
        get() {
            if (!deferred.isCompleted) return Incomplete
            val cause = deferred.getCompletionExceptionOrNull()
            return if (cause != null) CompletedExceptionally(cause) else deferred.getCompleted()
        }

    /** Starts the coroutine; 0 means there is nothing to retry. */
    fun startInternal(@Suppress("UNUSED_PARAMETER") state: Any?): Int {
        deferred.start()
        return 0
    }

    /** Registers a completion handler. */
    @OptIn(InternalCoroutinesApi::class)
    fun invokeOnCompletion(onCancelling: Boolean, invokeImmediately: Boolean, handler: (Throwable?) -> Unit): DisposableHandle =
        deferred.invokeOnCompletion(onCancelling, invokeImmediately, handler)
}

/** The continuation of a coroutine that awaits job: it resumes the caller exactly once. */
class AwaitContinuation<T>(private val delegate: Continuation<T>, @Suppress("UNUSED_PARAMETER") job: AbstractCoroutine<*>) : Continuation<T> {
    private val decision = AtomicReference<Any?>(UNDECIDED)
    override val context: CoroutineContext get() = delegate.context

    /** Runs handler when the awaiting coroutine's own job completes. */
    fun invokeOnCancellation(handler: (Throwable?) -> Unit) {
        context[Job]?.invokeOnCompletion(handler)
    }

    override fun resumeWith(result: Result<T>) {
        if (decision.compareAndSet(UNDECIDED, result)) return
        if (decision.compareAndSet(SUSPENDED, RESUMED)) delegate.resumeWith(result)
    }

    /** COROUTINE_SUSPENDED, or the result when it came first. */
    @Suppress("UNCHECKED_CAST")
    fun getResult(): Any? {
        if (decision.compareAndSet(UNDECIDED, SUSPENDED)) return COROUTINE_SUSPENDED
        return (decision.get() as Result<T>).getOrThrow()
    }

    private companion object {
        val UNDECIDED = Any()
        val SUSPENDED = Any()
        val RESUMED = Any()
    }
}

/** A handler that disposes handle. */
class DisposeOnCancel(private val handle: DisposableHandle) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) = handle.dispose()
}

/** The handler that resumes cont with job's value or failure. */
class ResumeAwaitOnCompletion<T>(private val job: AbstractCoroutine<T>, private val cont: AwaitContinuation<T>) : (Throwable?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(cause: Throwable?) {
        val state = job.state
        cont.resumeWith(if (state is CompletedExceptionally) Result.failure(state.cause) else Result.success(unboxState(state) as T))
    }
}
