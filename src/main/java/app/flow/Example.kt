package app.flow

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking

// The README's example: collects a flow through FlowCollectLambda and prints each value.
@Suppress("UNCHECKED_CAST")
fun main() = runBlocking {
    val action = FlowCollectLambda(FlowCollector { println(it) }, null) as suspend (Any?) -> Unit
    flowOf(1, 2, 3).collect { action(it) }
}
