/*
 * Lists four edition values as a plain enum without properties.
 */
package de.cydenor.bicult.models

enum class LuminaireEdition {
	COMFORT, SINGLE, SMARTCONNECT, BOTH
}
