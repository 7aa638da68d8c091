package f.a

import f.a.a.r
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

open class f0<T>(
        parentContext: CoroutineContext,
        active: Boolean
) : b<T>(parentContext, active), e0<T> {
    /**
     * Returns the result once this coroutine has completed, or throws its failure cause.
     */
    override suspend fun C(): T {
        while(true) {
            val state = r()
            if (state !is v0) {

                // already complete -- just return result
                if (state is o) {
                    // complete exceptionally
                    if (c0.b) {
                        // When c0.b is set, the failure is rethrown after r.b combines it with the
                        // caller's frame. Otherwise the stored cause is thrown unchanged.
                        suspendCoroutineUninterceptedOrReturn<Nothing> { frame -> throw r.b(state.b, frame) }
                    }
                    throw state.b
                }

                return e1.a(state) as T
            }
            if (I(state) >= 0) break // break unless a retry is needed
        }
        // slow-path: suspend until completion
        return suspendCoroutineUninterceptedOrReturn { uCont ->
            val cont = d1.a<T>(uCont.intercepted(), this)
            cont.m(m0(w(false, true, m1(this, cont))))
            cont.l()
        }
    }
}
