/*
 * Supplies a BicultService by taking a LuminaireModel and a PairingService from their providers
 * and passing them to the module's providesBicultService method. Both get() and the static proxy
 * reject a null result with a NullPointerException carrying the same message, so callers never
 * receive null.
 */
package de.cydenor.bicult.infrastructure;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.cydenor.bicult.models.LuminaireModel;
import de.cydenor.bicult.services.BicultService;
import de.cydenor.bicult.services.PairingService;

import javax.inject.Provider;

public final class BluetoothModule_ProvidesBicultServiceFactory implements Factory<BicultService> {
  private final BluetoothModule module;

  private final Provider<LuminaireModel> luminaireModelProvider;

  private final Provider<PairingService> pairingServiceProvider;

  public BluetoothModule_ProvidesBicultServiceFactory(
      BluetoothModule module,
      Provider<LuminaireModel> luminaireModelProvider,
      Provider<PairingService> pairingServiceProvider) {
    this.module = module;
    this.luminaireModelProvider = luminaireModelProvider;
    this.pairingServiceProvider = pairingServiceProvider;
  }

  @Override
  public BicultService get() {
    // Each call asks both providers again, luminaire first and then pairing, and keeps nothing in
    // this factory; whether instances are reused depends on the providers and the module.
    return Preconditions.checkNotNull(
        module.providesBicultService(luminaireModelProvider.get(), pairingServiceProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static BluetoothModule_ProvidesBicultServiceFactory create(
      BluetoothModule module,
      Provider<LuminaireModel> luminaireModelProvider,
      Provider<PairingService> pairingServiceProvider) {
    return new BluetoothModule_ProvidesBicultServiceFactory(module, luminaireModelProvider, pairingServiceProvider);
  }

  /**
   * Skips the providers for callers that already hold both arguments, with the same null check.
   */
  public static BicultService proxyProvidesBicultService(
      BluetoothModule instance,
      LuminaireModel luminaireModel,
      PairingService pairingService) {
    return Preconditions.checkNotNull(
        instance.providesBicultService(luminaireModel, pairingService),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
