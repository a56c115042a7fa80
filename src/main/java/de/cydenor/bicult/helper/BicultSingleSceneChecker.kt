/*
 * Reports whether a scene matches the luminaire's current state: direct light, indirect light and
 * kelvin must equal the model's values, and the scene's type must be SCENE.
 */
package de.cydenor.bicult.helper

import de.cydenor.bicult.models.LuminaireModel
import de.cydenor.bicult.models.Scene
import de.cydenor.bicult.models.SceneType

class BicultSingleSceneChecker(private val luminaireModel: LuminaireModel): SceneChecker {
    override fun checkSettings(scene: Scene): Boolean {
        return (scene.directLightValue == luminaireModel.directLight.value
                && scene.indirectLightValue == luminaireModel.indirectLight.value
                && scene.kelvin == luminaireModel.lightTemperatureValue
                && scene.type == SceneType.SCENE)
    }

}
