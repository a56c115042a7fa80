/*
 * Provides one SceneRealm and one LuminaireModel that wraps it for each component, through static
 * companion providers that need no DataModule instance.
 */
package de.cydenor.bicult.infrastructure

import dagger.Module
import dagger.Provides
import de.cydenor.bicult.models.LuminaireModel
import de.cydenor.bicult.persistence.SceneRealm
import javax.inject.Singleton

@Module
class DataModule {
  @Module
  companion object {
    @Singleton
    @Provides
    @JvmStatic
    fun providesSceneRealm(): SceneRealm = SceneRealm()


    @Singleton
    @Provides
    @JvmStatic
    fun providesBicultModel(sceneRealm: SceneRealm): LuminaireModel = LuminaireModel(sceneRealm)
  }
}
