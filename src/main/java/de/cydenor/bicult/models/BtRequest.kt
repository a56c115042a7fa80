/*
 * Common base for requests: each names a characteristic and service UUID, and may override
 * isUrgent, which defaults to false.
 */
package de.cydenor.bicult.models

import java.util.UUID

abstract class BtRequest {
	abstract val characteristicUUID: UUID
	abstract val serviceUUID: UUID
	open val isUrgent: Boolean = false
}
