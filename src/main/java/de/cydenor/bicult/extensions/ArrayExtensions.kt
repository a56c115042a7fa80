/*
 * Converts sampled curve arrays into x/value pairs spread across a widget width, into a 24-entry
 * array taken from every fourth value, and from floats into rounded ints.
 */
package de.cydenor.bicult.extensions

import kotlin.math.roundToInt

fun IntArray.toCoordinateList(widgetWidth: Int): List<Pair<Float, Int>> {
    return mutableListOf<Pair<Float, Int>>().also { list ->
        var i = 0
        this.forEach {
            // The step is integer division before the float multiply: width 1000 with 24 values
            // gives step 41, so the last x is 943. An empty array never divides, since the loop
            // body never runs.
            list.add(Pair((widgetWidth / this.size) * i.toFloat(), it))
            i++
        }
    }
}

fun FloatArray.toCoordinateList(widgetWidth: Int): List<Pair<Float, Int>> {
    return mutableListOf<Pair<Float, Int>>().also { list ->
        var i = 0
        this.forEach {
            // toInt truncates toward zero, unlike roundToInt in toIntArray.
            list.add(Pair((widgetWidth / this.size) * i.toFloat(), it.toInt()))
            i++
        }
    }
}

// Takes every fourth value into an array of 24 entries.
fun IntArray.extractAdvancedModeValuesAsIntArray(): IntArray {
    // 96 input values fill all 24 slots; fewer leave trailing zeros, and more than 96 throw
    // ArrayIndexOutOfBoundsException.
    return IntArray(24).also { array ->
        var arrayIndex = 0
        this.forEachIndexed { index, temperature ->
            if (index % 4 == 0) {
                array[arrayIndex] = temperature
                arrayIndex++
            }
        }
    }
}

fun FloatArray.toIntArray(): IntArray {
    return IntArray(size).also { array ->
        this.forEachIndexed { index, value ->
            array[index] = value.roundToInt()
        }
    }
}
