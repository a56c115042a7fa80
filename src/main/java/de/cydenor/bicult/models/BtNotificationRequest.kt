/*
 * Request naming a service and characteristic by UUID plus an enable flag; it keeps the inherited
 * non-urgent default.
 */
package de.cydenor.bicult.models

import java.util.UUID

data class BtNotificationRequest(
	override val characteristicUUID: UUID,
	override val serviceUUID: UUID,
	val enable: Boolean
) : BtRequest()
