/*
 * Read request for one characteristic of a service; isUrgent defaults to false.
 */
package de.cydenor.bicult.models

import java.util.UUID

data class BtReadRequest(
	override val characteristicUUID: UUID,
	override val serviceUUID: UUID,
	override val isUrgent: Boolean = false
) : BtRequest()
