/*
 * Matches a scene against the luminaire's current state by direct light and kelvin only, ignoring
 * indirect light; the scene's type must also be SCENE.
 */
package de.cydenor.bicult.helper

import de.cydenor.bicult.models.LuminaireModel
import de.cydenor.bicult.models.Scene
import de.cydenor.bicult.models.SceneType

class BicultSmartConnectSceneChecker(private val luminaireModel: LuminaireModel): SceneChecker {
    override fun checkSettings(scene: Scene): Boolean {
        return (scene.directLightValue == luminaireModel.directLight.value
                && scene.kelvin == luminaireModel.lightTemperatureValue
                && scene.type == SceneType.SCENE)
    }
}
