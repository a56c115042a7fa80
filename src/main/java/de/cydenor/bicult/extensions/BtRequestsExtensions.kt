/*
 * Both treat a request queue as finished once it holds no requests.
 */
package de.cydenor.bicult.extensions

import de.cydenor.bicult.models.BtRequest
import de.cydenor.bicult.models.BtRequests

fun BtRequests.isFinished() = requests.isEmpty()
fun List<BtRequest>.isFinished() = isEmpty()
