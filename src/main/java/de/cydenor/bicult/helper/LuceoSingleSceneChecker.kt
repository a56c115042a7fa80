/*
 * Matches a scene against the luminaire's current state by direct and indirect light only,
 * ignoring colour temperature; the scene's type must also be SCENE.
 */
package de.cydenor.bicult.helper

import de.cydenor.bicult.models.LuminaireModel
import de.cydenor.bicult.models.Scene
import de.cydenor.bicult.models.SceneType

class LuceoSingleSceneChecker(private val luminaireModel: LuminaireModel): SceneChecker {
    override fun checkSettings(scene: Scene): Boolean {
        return (scene.directLightValue == luminaireModel.directLight.value
                && scene.indirectLightValue == luminaireModel.indirectLight.value
                && scene.type == SceneType.SCENE)
    }
}
