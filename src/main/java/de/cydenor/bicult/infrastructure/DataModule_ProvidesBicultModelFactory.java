/*
 * Builds a LuminaireModel on demand from a SceneRealm. get asks the held SceneRealm provider for a
 * value, passes it to DataModule.providesBicultModel and returns the result. The static proxy does
 * the same for a SceneRealm the caller already holds. Both paths throw through
 * Preconditions.checkNotNull if providesBicultModel returns null, so callers never receive null.
 */
package de.cydenor.bicult.infrastructure;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.cydenor.bicult.models.LuminaireModel;
import de.cydenor.bicult.persistence.SceneRealm;

import javax.inject.Provider;

public final class DataModule_ProvidesBicultModelFactory implements Factory<LuminaireModel> {
  private final Provider<SceneRealm> sceneRealmProvider;

  public DataModule_ProvidesBicultModelFactory(Provider<SceneRealm> sceneRealmProvider) {
    this.sceneRealmProvider = sceneRealmProvider;
  }

  @Override
  public LuminaireModel get() {
    // The SceneRealm provider is asked on every call; whether successive models share one
    // SceneRealm depends only on that provider.
    return Preconditions.checkNotNull(
        DataModule.providesBicultModel(sceneRealmProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Only wraps the provider; no SceneRealm or model is built until get is called.
   */
  public static DataModule_ProvidesBicultModelFactory create(
      Provider<SceneRealm> sceneRealmProvider) {
    return new DataModule_ProvidesBicultModelFactory(sceneRealmProvider);
  }

  public static LuminaireModel proxyProvidesBicultModel(SceneRealm sceneRealm) {
    return Preconditions.checkNotNull(
        DataModule.providesBicultModel(sceneRealm), "Cannot return null from a non-@Nullable @Provides method");
  }
}
