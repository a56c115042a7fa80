/*
 * Groups an ordered list of requests under an identifier, with a connection-handling flag and an
 * urgency summary.
 */
package de.cydenor.bicult.models

import java.util.LinkedList

data class BtRequests(
	val identifier: String = "",
	val requests: LinkedList<BtRequest>,
	val suppressConnectionStateHandling: Boolean = false
) {
	/**
	 * Computed once at construction, so requests added to the list later do not change it.
	 */
	val containsUrgentRequests: Boolean = requests.any { it.isUrgent }

	companion object {
		/**
		 * Shared empty batch whose containsUrgentRequests is false.
		 */
		val emptyRequest = BtRequests(
			identifier = "", requests = LinkedList()
		)
	}
}
