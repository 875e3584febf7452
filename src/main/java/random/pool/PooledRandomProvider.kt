/*
 * Hands out Random objects taken from an ObjectPool built with argument 4.
 */
package random.pool

import pool.ObjectPool
import java.util.Random

class PooledRandomProvider : RandomProvider() {
    private val randomPool = ObjectPool(4)
    override fun getRandom(): Random {
        return randomPool.get()
    }

}
