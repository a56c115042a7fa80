/*
 * Maps a luminaire to the SceneChecker that matches its edition, its subtype and its monochrome
 * hardware flag, and the resolver keeps no state of its own.
 */
package de.cydenor.bicult.helper

import de.cydenor.bicult.models.LuminaireEdition
import de.cydenor.bicult.models.LuminaireModel
import de.cydenor.bicult.models.LuminaireSubtype

class SceneCheckerResolver {
    companion object {
        fun getSceneChecker(luminaireModel: LuminaireModel): SceneChecker {
            return when {
                // The when takes the first branch that is true, so this monochrome case must stay
                // above the broader SmartConnect-with-group branch below it.
                luminaireModel.luminaireEdition == LuminaireEdition.SMARTCONNECT && luminaireModel.luminaireSubtype == LuminaireSubtype.WithGroup && luminaireModel.hardwareProperties.isMonochrome -> LuceoSmartConnectSceneChecker(luminaireModel)
                luminaireModel.luminaireEdition == LuminaireEdition.SMARTCONNECT && luminaireModel.luminaireSubtype == LuminaireSubtype.WithGroup -> BicultSmartConnectSceneChecker(luminaireModel)
                // Reached by any luminaire that is not SmartConnect with group.
                luminaireModel.hardwareProperties.isMonochrome -> LuceoSingleSceneChecker(luminaireModel)
                else -> BicultSingleSceneChecker(luminaireModel)
            }
        }
    }
}
