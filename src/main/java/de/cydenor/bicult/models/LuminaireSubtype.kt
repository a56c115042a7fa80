package de.cydenor.bicult.models

/**
 * Declaration order fixes the ordinals of both constants.
 */
enum class LuminaireSubtype {
    WithoutGroup,  // No group was assigned to the Luminaire
    WithGroup
}
