/*
 * Lists three connection states: connected, disconnected and failed.
 */
package de.cydenor.bicult.models

enum class LuminaireConnectionState {
	CONNECTED,
	DISCONNECTED,
	FAILED
}
