/*
 * Uses the same tie-break as the ascending variant with the area comparison swapped. Among base
 * ties, 1920x1080 therefore sorts before 1280x720.
 */
package com.qualatec.road_detection.camera

import android.util.Size
import java.util.Comparator

internal class BestSizeThenByDescendingComparator<T>(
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
        return Integer.compare(b, a)
    }
}
