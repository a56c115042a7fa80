/*
 * Holds one mutable value of type T, with data-class equality and copy.
 */
package de.cydenor.bicult.helper

data class WrapperHelper<T>(
    var value: T
)
