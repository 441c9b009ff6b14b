/*
 * Adapts a FlowCollector into a suspending two-argument function that emits each value it is
 * given. Each invoke creates a fresh instance holding the value, then runs a label-driven state
 * machine that calls emit with itself as the continuation. If emit suspends, resumption re-enters
 * invokeSuspend at label 1 to finish.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.flow

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.flow.FlowCollector

// Lets the suspending emit be called with an explicit continuation.
@Suppress("UNCHECKED_CAST")
private val emitFun =
    FlowCollector<Any?>::emit as Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?>

internal class FlowCollectLambda(
    private val collector: FlowCollector<Any?>,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Continuation<*>, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        FlowCollectLambda(collector, completion as Continuation<Any?>)
            .apply { this.value = value }

    var label: Int = 0
    private var value: Any? = null
    // A fresh instance per call keeps label and value private to that one emission.
    override fun invoke(p1: Any?, completion: Continuation<*>): Any? =
        (create(p1, completion) as FlowCollectLambda).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        return when (label) {
            0 -> {
                result.throwOnFailure()
                // Set before emit, so a suspended emit that later resumes this continuation lands
                // in branch 1 instead of emitting again.
                label = 1
                if (emitFun(collector, value, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                Unit
            }
            1 -> {
                result.throwOnFailure()
                Unit
            }
            else -> error("call to 'resume' before 'invoke' with coroutine")
        }
    }
}
