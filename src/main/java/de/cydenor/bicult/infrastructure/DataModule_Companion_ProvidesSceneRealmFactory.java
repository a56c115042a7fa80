/*
 * Supplies a SceneRealm from the DataModule companion on each get(), with no caching here, and
 * throws NullPointerException with the fixed message if the companion returns null. The static
 * proxy does the same for a companion instance passed in directly.
 */
package de.cydenor.bicult.infrastructure;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.cydenor.bicult.persistence.SceneRealm;

public final class DataModule_Companion_ProvidesSceneRealmFactory implements Factory<SceneRealm> {
  private final DataModule.Companion module;

  public DataModule_Companion_ProvidesSceneRealmFactory(DataModule.Companion module) {
    this.module = module;
  }

  @Override
  public SceneRealm get() {
    return Preconditions.checkNotNull(
        module.providesSceneRealm(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DataModule_Companion_ProvidesSceneRealmFactory create(DataModule.Companion module) {
    return new DataModule_Companion_ProvidesSceneRealmFactory(module);
  }

  public static SceneRealm proxyProvidesSceneRealm(DataModule.Companion instance) {
    return Preconditions.checkNotNull(
        instance.providesSceneRealm(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
