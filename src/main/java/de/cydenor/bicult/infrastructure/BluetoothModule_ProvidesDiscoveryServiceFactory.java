/*
 * Supplies a DiscoveryService by taking a PairingService and a LuminaireModel from their providers
 * and passing them to the module's providesDiscoveryService method. The parameter order here,
 * pairing before luminaire, is the reverse of the BicultService factory, so arguments to create
 * and the proxy must follow this order. A null from the module becomes a NullPointerException with
 * a fixed message.
 */
package de.cydenor.bicult.infrastructure;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.cydenor.bicult.models.LuminaireModel;
import de.cydenor.bicult.services.DiscoveryService;
import de.cydenor.bicult.services.PairingService;

import javax.inject.Provider;

public final class BluetoothModule_ProvidesDiscoveryServiceFactory implements Factory<DiscoveryService> {
  private final BluetoothModule module;

  private final Provider<PairingService> pairingServiceProvider;

  private final Provider<LuminaireModel> luminaireModelProvider;

  public BluetoothModule_ProvidesDiscoveryServiceFactory(
      BluetoothModule module,
      Provider<PairingService> pairingServiceProvider,
      Provider<LuminaireModel> luminaireModelProvider) {
    this.module = module;
    this.pairingServiceProvider = pairingServiceProvider;
    this.luminaireModelProvider = luminaireModelProvider;
  }

  @Override
  public DiscoveryService get() {
    // Both providers are asked on every call, pairing first; nothing is cached here, so repeated
    // calls yield whatever the module builds from the providers' current values.
    return Preconditions.checkNotNull(
        module.providesDiscoveryService(pairingServiceProvider.get(), luminaireModelProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static BluetoothModule_ProvidesDiscoveryServiceFactory create(
      BluetoothModule module,
      Provider<PairingService> pairingServiceProvider,
      Provider<LuminaireModel> luminaireModelProvider) {
    return new BluetoothModule_ProvidesDiscoveryServiceFactory(module, pairingServiceProvider, luminaireModelProvider);
  }

  /**
   * Static variant for callers that already hold the instances; it applies the same null check as
   * get().
   */
  public static DiscoveryService proxyProvidesDiscoveryService(
      BluetoothModule instance,
      PairingService pairingService,
      LuminaireModel luminaireModel) {
    return Preconditions.checkNotNull(
        instance.providesDiscoveryService(pairingService, luminaireModel),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
