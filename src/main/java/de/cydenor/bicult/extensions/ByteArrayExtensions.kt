/*
 * Reads bytes 4 to 7 as a little-endian int; arrays shorter than eight bytes throw
 * IndexOutOfBoundsException.
 */
package de.cydenor.bicult.extensions

import java.nio.ByteBuffer
import java.nio.ByteOrder

fun ByteArray.extractPin(): Int {
    return ByteBuffer.wrap(this)
        .order(ByteOrder.LITTLE_ENDIAN)
        .getInt(4)
}
