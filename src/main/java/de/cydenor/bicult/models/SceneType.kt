package de.cydenor.bicult.models

/*
// Enum für die Typen von Szenen
 */
enum class SceneType(val value: Int) {
    NONE(-1),    // Gibt an welche Konstante steht für "Szene wurde nicht geändert / gesetzt" steht
    SCENE(0),    // Gibt an welche Konstante für bestehende Scenen steht
    NEWSCENE(1); // Gibt an welche Kosntante für neu gesetzte, noch nicht bestehende Scenen steht
    companion object {
        /**
         * Built once from all constants; associateBy keeps only the last constant per value, so
         * each value must stay unique.
         */
        private val map = SceneType.values().associateBy(
            SceneType::value)
        /**
         * Returns null for any number without a constant, e.g. fromInt(2).
         */
        fun fromInt(value: Int) = map[value]
    }
}
