package de.cydenor.bicult.adapters

import de.cydenor.bicult.models.LuminaireModel

/**
 * Creates a reference to the luminaire name property of the luminaire model.
 * This is used when binding an EditTextElementViewHolder.
 */

fun lampNameReference(item: LuminaireModel) = item::lampName
