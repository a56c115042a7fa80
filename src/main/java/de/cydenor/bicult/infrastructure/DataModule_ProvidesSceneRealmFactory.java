/*
 * Produces a SceneRealm by calling DataModule.providesSceneRealm, which takes no inputs, and
 * throws through Preconditions.checkNotNull if that returns null.
 */
package de.cydenor.bicult.infrastructure;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.cydenor.bicult.persistence.SceneRealm;

public final class DataModule_ProvidesSceneRealmFactory implements Factory<SceneRealm> {
  /**
   * The factory holds no state, so create always returns this single instance; each get still
   * calls providesSceneRealm again.
   */
  private static final DataModule_ProvidesSceneRealmFactory INSTANCE = new DataModule_ProvidesSceneRealmFactory();

  @Override
  public SceneRealm get() {
    return Preconditions.checkNotNull(
        DataModule.providesSceneRealm(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DataModule_ProvidesSceneRealmFactory create() {
    return INSTANCE;
  }

  public static SceneRealm proxyProvidesSceneRealm() {
    return Preconditions.checkNotNull(
        DataModule.providesSceneRealm(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
