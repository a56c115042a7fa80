/*
 * Supplies a PairingService from one LuminaireModel provider through the module's
 * providesPairingService method. Both get() and the static proxy throw a NullPointerException if
 * the module returns null.
 */
package de.cydenor.bicult.infrastructure;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.cydenor.bicult.models.LuminaireModel;
import de.cydenor.bicult.services.PairingService;

import javax.inject.Provider;

public final class BluetoothModule_ProvidesPairingServiceFactory implements Factory<PairingService> {
  private final BluetoothModule module;

  private final Provider<LuminaireModel> luminaireModelProvider;

  public BluetoothModule_ProvidesPairingServiceFactory(
      BluetoothModule module, Provider<LuminaireModel> luminaireModelProvider) {
    this.module = module;
    this.luminaireModelProvider = luminaireModelProvider;
  }

  @Override
  public PairingService get() {
    // The provider is asked on every call and the result is not kept, so reuse depends on the
    // provider and the module.
    return Preconditions.checkNotNull(
        module.providesPairingService(luminaireModelProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static BluetoothModule_ProvidesPairingServiceFactory create(
      BluetoothModule module, Provider<LuminaireModel> luminaireModelProvider) {
    return new BluetoothModule_ProvidesPairingServiceFactory(module, luminaireModelProvider);
  }

  /**
   * Lets a caller that already holds a LuminaireModel get the service directly, without a
   * provider.
   */
  public static PairingService proxyProvidesPairingService(
      BluetoothModule instance, LuminaireModel luminaireModel) {
    return Preconditions.checkNotNull(
        instance.providesPairingService(luminaireModel),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
