/* Hands out a Random; subclasses choose where it comes from. */
package random.pool

import java.util.Random

open class RandomProvider {
    open fun getRandom(): Random = Random()
}
