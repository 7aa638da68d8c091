// Stand-in for the obfuscated kotlinx.coroutines stack-trace recovery: it is off, so causes stay as they are.
package f.a.a

import kotlin.coroutines.Continuation

fun recoverStackTrace(cause: Throwable, @Suppress("UNUSED_PARAMETER") frame: Continuation<*>): Throwable = cause
