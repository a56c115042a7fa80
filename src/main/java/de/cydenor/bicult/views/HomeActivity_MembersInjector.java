/*
 * Sets the discoveryService, luminaireModel and pairingService fields of a HomeActivity. The first
 * two are assigned through BluetoothBaseActivity_MembersInjector's static setters, which accept
 * the HomeActivity as a BluetoothBaseActivity, and only pairingService has a setter here.
 * injectMembers asks each provider once, in the order discovery, model, pairing.
 */
package de.cydenor.bicult.views;

import dagger.MembersInjector;

import de.cydenor.bicult.models.LuminaireModel;
import de.cydenor.bicult.services.DiscoveryService;
import de.cydenor.bicult.services.PairingService;

import javax.inject.Provider;

public final class HomeActivity_MembersInjector implements MembersInjector<HomeActivity> {
  private final Provider<DiscoveryService> discoveryServiceProvider;

  private final Provider<LuminaireModel> luminaireModelProvider;

  private final Provider<PairingService> pairingServiceProvider;

  public HomeActivity_MembersInjector(Provider<DiscoveryService> discoveryServiceProvider,
      Provider<LuminaireModel> luminaireModelProvider,
      Provider<PairingService> pairingServiceProvider) {
    this.discoveryServiceProvider = discoveryServiceProvider;
    this.luminaireModelProvider = luminaireModelProvider;
    this.pairingServiceProvider = pairingServiceProvider;
  }

  public static MembersInjector<HomeActivity> create(
      Provider<DiscoveryService> discoveryServiceProvider,
      Provider<LuminaireModel> luminaireModelProvider,
      Provider<PairingService> pairingServiceProvider) {
    return new HomeActivity_MembersInjector(discoveryServiceProvider, luminaireModelProvider, pairingServiceProvider);
  }

  @Override
  public void injectMembers(HomeActivity instance) {
    // Going through the base setters means any change to how BluetoothBaseActivity fields are
    // assigned applies to HomeActivity as well.
    BluetoothBaseActivity_MembersInjector.injectDiscoveryService(instance, discoveryServiceProvider.get());
    BluetoothBaseActivity_MembersInjector.injectLuminaireModel(instance, luminaireModelProvider.get());
    injectPairingService(instance, pairingServiceProvider.get());
  }

  /**
   * Static so it can be called with a PairingService obtained elsewhere, without any providers.
   */
  public static void injectPairingService(HomeActivity instance,
      PairingService pairingService) {
    instance.pairingService = pairingService;
  }
}
