/*
 * Supplies a LuminaireModel by asking the DataModule companion to build one from a SceneRealm
 * taken from the given provider, and throws NullPointerException with the fixed message if the
 * companion returns null. get() does no caching of its own, so a caller that wants one shared
 * model must wrap this factory, for example in DoubleCheck.
 */
package de.cydenor.bicult.infrastructure;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.cydenor.bicult.models.LuminaireModel;
import de.cydenor.bicult.persistence.SceneRealm;

import javax.inject.Provider;

public final class DataModule_Companion_ProvidesBicultModelFactory implements Factory<LuminaireModel> {
  private final DataModule.Companion module;

  private final Provider<SceneRealm> sceneRealmProvider;

  public DataModule_Companion_ProvidesBicultModelFactory(DataModule.Companion module,
      Provider<SceneRealm> sceneRealmProvider) {
    this.module = module;
    this.sceneRealmProvider = sceneRealmProvider;
  }

  @Override
  public LuminaireModel get() {
    return Preconditions.checkNotNull(
        module.providesBicultModel(sceneRealmProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DataModule_Companion_ProvidesBicultModelFactory create(DataModule.Companion module,
      Provider<SceneRealm> sceneRealmProvider) {
    return new DataModule_Companion_ProvidesBicultModelFactory(module, sceneRealmProvider);
  }

  /**
   * Same null check as get(), for a caller that already holds the companion and a SceneRealm.
   */
  public static LuminaireModel proxyProvidesBicultModel(DataModule.Companion instance,
      SceneRealm sceneRealm) {
    return Preconditions.checkNotNull(
        instance.providesBicultModel(sceneRealm),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
