/*
 * Orders items by a base comparator and breaks ties by pixel area ascending. For example, a tie
 * between 1920x1080 (2073600) and 1280x720 (921600) puts the smaller size first.
 */
package com.qualatec.road_detection.camera

import android.util.Size
import java.util.Comparator

internal class BestSizeThenByComparator<T>(
    private val baseComparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val baseComparison = baseComparator.compare(o1, o2)

        if (baseComparison != 0) {
            return baseComparison
        }

        // The tie-break is reached only on a base tie; items that are not Size throw here.
        val size1 = o1 as Size
        val size2 = o2 as Size
        val a = size1.width * size1.height
        val b = size2.width * size2.height
        return Integer.compare(a, b)
    }
}
