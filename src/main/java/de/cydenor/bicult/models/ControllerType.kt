/*
 * Lists controller kinds, each with an integer type and an identifier prefix; INVALID is marked by
 * the type -1.
 */
package de.cydenor.bicult.models

enum class ControllerType(val type: Int, val fwIdentifier: String) {
	STM(0, ""),
	RENESAS(1, "renesas_"),
	INVALID(-1, "");

}
