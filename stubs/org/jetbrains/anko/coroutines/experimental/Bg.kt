// Stand-in for anko's org.jetbrains.anko.coroutines.experimental.bg (not served): runs the block
// on a background dispatcher and gives its result as a Deferred.
package org.jetbrains.anko.coroutines.experimental

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * Uses Dispatchers.IO here; anko's bg ran blocks on its own fixed thread pool.
 */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun <T> bg(block: () -> T): Deferred<T> = GlobalScope.async(Dispatchers.IO) { block() }
