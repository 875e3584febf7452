/*
 * Returns the calling thread's own ThreadLocalRandom, so no pooling or sharing between threads is
 * needed.
 */
package random.threadlocal

import random.pool.RandomProvider
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomProvider : RandomProvider() {
    override fun getRandom(): Random {
        return ThreadLocalRandom.current()
    }
}
