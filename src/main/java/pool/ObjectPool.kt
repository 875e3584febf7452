/*
 * A fixed set of Random objects handed out in turn, so callers share a few instances instead of
 * making one each time.
 */
package pool

import java.util.Random
import java.util.concurrent.atomic.AtomicInteger

class ObjectPool(size: Int) {
    private val items = Array(size) { Random() }
    private val next = AtomicInteger()

    fun get(): Random = items[Math.floorMod(next.getAndIncrement(), items.size)]
}
