/*
 * Small numeric and collection helpers. They map values linearly from one range onto another,
 * computing the Int form in Double and truncating it. They also clamp values, convert lists, and
 * offer a lambda form of delayed scheduling in milliseconds. The JvmName variants give Java
 * callers plain static functions.
 */
package de.cydenor.bicult.extensions

import java.util.LinkedList
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Maps this value linearly from fromMin..fromMax onto toMin..toMax; values outside stay outside.
 */
fun Double.scale(fromMin: Double, fromMax: Double, toMin: Double, toMax: Double): Double =
    toMin + (this - fromMin) * (toMax - toMin) / (fromMax - fromMin)

/**
 * Truncates toward zero: 5 mapped from 0..10 onto 0..255 is 127.5 and gives 127.
 */
fun Int.scale(fromMin: Int, fromMax: Int, toMin: Int, toMax: Int): Int =
    toDouble().scale(fromMin.toDouble(), fromMax.toDouble(), toMin.toDouble(), toMax.toDouble()).toInt()

@JvmName("scaleValue")
fun scale(value: Int, fromMin: Int, fromMax: Int, toMin: Int, toMax: Int): Int =
    value.scale(fromMin, fromMax, toMin, toMax)

/**
 * coerceIn throws IllegalArgumentException when min is greater than max.
 */
fun Int.constrain(min: Int, max: Int): Int = coerceIn(min, max)

@JvmName("constrainValue")
fun constrain(value: Int, min: Int, max: Int): Int = value.constrain(min, max)

fun <T> Collection<T>.toLinkedList(): LinkedList<T> = LinkedList(this)

/**
 * Each pair becomes an array of its two values, e.g. (26, 3000) gives [26, 3000].
 */
fun List<Pair<Int, Int>>.toIntArrayList(): List<IntArray> = map { intArrayOf(it.first, it.second) }

fun ScheduledExecutorService.schedule(delayInMillis: Long, action: () -> Unit): ScheduledFuture<*> =
    schedule(Runnable { action() }, delayInMillis, TimeUnit.MILLISECONDS)
