/*
 * Checks that FlowCollectLambda, used as a suspending function, passes each value to its
 * FlowCollector once and in order, lets a failure after a suspension reach the caller, and runs as
 * a coroutine on a value receiver. The default emit records values in seen for the assertions.
 */
package app.flow

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.createCoroutine
import kotlin.coroutines.resume
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

class FlowCollectLambdaTest {
    private val seen = mutableListOf<Any?>()

    // By default emit suspends on a value's first emit only, so a repeated emit shows as a duplicate.
    @Suppress("UNCHECKED_CAST")
    private fun action(emit: suspend (Any?) -> Unit = { if (it !in seen) yield(); seen += it }) =
        FlowCollectLambda(FlowCollector { emit(it) }, null) as suspend (Any?) -> Unit

    @Test
    fun forwardsEachValueOnceInOrderWhenEmitSuspends() = runBlocking<Unit> {
        val action = action()
        // The null in the middle checks that a null value is passed on rather than dropped.
        flowOf(1, null, "c").collect { action(it) }
        assertEquals(listOf<Any?>(1, null, "c"), seen)
    }

    @Test
    fun failureAfterEmitSuspendedReachesCaller() = runBlocking<Unit> {
        val action = action { yield(); error("boom") }
        assertEquals("boom", assertFailsWith<IllegalStateException> { action(1) }.message)
    }

    @Test
    fun startsAsCoroutineOnValue() {
        val block: suspend Any?.() -> Unit = action()
        val done = mutableListOf<Result<Unit>>()
        val completion = Continuation(EmptyCoroutineContext) { r: Result<Unit> -> done += r }
        // Starting with receiver 7 runs the emit, which adds 7 to seen and completes with success.
        block.createCoroutine(7, completion).resume(Unit)
        val boom = IllegalStateException("boom")
        // The expected result is that resuming with a failure ends this coroutine with that
        // failure and never emits 8.
        block.createCoroutine(8, completion).resumeWith(Result.failure(boom))
        assertEquals(listOf<Any?>(7), seen)
        assertEquals(listOf(Result.success(Unit), Result.failure(boom)), done)
    }
}
