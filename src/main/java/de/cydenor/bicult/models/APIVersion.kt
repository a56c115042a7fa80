/*
 * Lists API variants, each with an integer type and an identifier string; INVALID is marked by the
 * type -1.
 */
package de.cydenor.bicult.models

enum class APIVersion(val type: Int, val fwIdentifier: String) {
	LLWP(0, ""),
	LUMOBI(1, "_lumobi"),
	INVALID(-1, "");

}
