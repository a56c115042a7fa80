@file:JvmName("IRxDisposableKt")

package de.cydenor.bicult.interfaces

/**
 * Disposes each element in list order; an empty list does nothing.
 */
fun List<IRxDisposable>.dispose() {
  this.forEach { it.dispose() }
}
