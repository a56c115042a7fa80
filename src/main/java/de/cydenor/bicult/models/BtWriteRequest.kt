/*
 * Write request carrying a byte payload plus flags for timestamp, retry, locking, bonding and
 * clearing.
 */
package de.cydenor.bicult.models

import java.util.UUID

data class BtWriteRequest(
	override val characteristicUUID: UUID,
	val data: ByteArray,
	override val serviceUUID: UUID,
	val timeStamp: Long = -1,
	var allowRetry: Boolean = false,
	override val isUrgent: Boolean = false,
	val lockUntilWritten: Boolean = false,
	val requiresBonding: Boolean = false,
	val clearAll: Boolean = false,
) : BtRequest() {

	/**
	 * Compares characteristic, service, payload content and urgency only, so the timestamp and
	 * other flags are ignored. contentEquals is needed because arrays otherwise compare by
	 * reference.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false

		other as BtWriteRequest

		if (characteristicUUID != other.characteristicUUID) return false
		if (serviceUUID != other.serviceUUID) return false
		if (!data.contentEquals(other.data)) return false
		if (isUrgent != other.isUrgent) return false

		return true
	}

	/**
	 * Hashes characteristic, service and payload content with the usual 31 multiplier; leaving
	 * isUrgent out still gives equal objects equal hashes.
	 */
	override fun hashCode(): Int {
		var result = characteristicUUID.hashCode()
		result = 31 * result + serviceUUID.hashCode()
		result = 31 * result + data.contentHashCode()
		return result
	}
}
