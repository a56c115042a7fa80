/*
 * Gives each luminaire family an update folder name and two identifier prefixes.
 */
package de.cydenor.bicult.models

enum class LuminaireFamily(val updateFolder: String, val fwIdentifier: String, val bleIdentifier: String) {
	BICULT("bicult", "bc_hp_", "upd_bicult_ble_cmp_"), LUCEO("luceo", "luceos_hp_", "upd_luceos_ble_cmp_"), LIGRID(
		"cultega",
		"cultega_hp_",
		"upd_cultega_ble_cmp_"
	),
	/**
	 * UNKNOWN carries empty strings for all three values.
	 */
	UNKNOWN("", "","")

}
