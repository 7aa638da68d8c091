package com.belveren.kidslettertracing

/**
 * The base of a background task. Its owner runs it: sets status, calls onPreExecute and
 * onPostExecute on the main thread and doInBackground on a background dispatcher.
 */
abstract class CoroutineTask<Params, Result> {
    enum class Status { PENDING, RUNNING, FINISHED }

    var status = Status.PENDING

    open fun onPreExecute() {}

    abstract fun doInBackground(vararg params: Params): Result

    open fun onPostExecute(result: Result) {}
}
