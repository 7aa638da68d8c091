package f.a

import f.a.a.recoverStackTrace
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

open class DeferredCoroutine<T>(
        parentContext: CoroutineContext,
        active: Boolean
) : AbstractCoroutine<T>(parentContext, active), Deferred<T> {
    /**
     * Returns the result once this coroutine has completed, or throws its failure cause.
     */
    override suspend fun await(): T {
        while(true) {
            val state = this.state
            if (state !is Incomplete) {

                // already complete -- just return result
                if (state is CompletedExceptionally) {
                    // complete exceptionally
                    if (RECOVER_STACK_TRACES) {
                        // When RECOVER_STACK_TRACES is set, the failure is rethrown after
                        // recoverStackTrace combines it with the caller's frame. Otherwise the
                        // stored cause is thrown unchanged.
                        suspendCoroutineUninterceptedOrReturn<Nothing> { frame -> throw recoverStackTrace(state.cause, frame) }
                    }
                    throw state.cause
                }

                return unboxState(state) as T
            }
            if (startInternal(state) >= 0) break // break unless a retry is needed
        }
        // slow-path: suspend until completion
        return suspendCoroutineUninterceptedOrReturn { uCont ->
            val cont = AwaitContinuation<T>(uCont.intercepted(), this)
            cont.invokeOnCancellation(DisposeOnCancel(invokeOnCompletion(false, true, ResumeAwaitOnCompletion(this, cont))))
            cont.getResult()
        }
    }
}
