/*
 * Enumerates luminaire operating modes; stored scenes are matched only in NORMAL.
 */
package de.cydenor.bicult.models

enum class LuminaireMode {
    NORMAL,
    AUTO,
    SEMIBRIGHTNESS,
    SEMITEMPERATURE
}
