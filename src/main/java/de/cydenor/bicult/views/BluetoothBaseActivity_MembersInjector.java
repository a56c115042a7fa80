/*
 * Sets the discoveryService and luminaireModel fields of a BluetoothBaseActivity. injectMembers
 * takes one value from each provider and hands it to a static setter. Those setters accept any
 * BluetoothBaseActivity, and HomeActivity's injector calls them directly for its inherited fields.
 */
package de.cydenor.bicult.views;

import dagger.MembersInjector;

import de.cydenor.bicult.models.LuminaireModel;
import de.cydenor.bicult.services.DiscoveryService;

import javax.inject.Provider;

public final class BluetoothBaseActivity_MembersInjector implements MembersInjector<BluetoothBaseActivity> {
  private final Provider<DiscoveryService> discoveryServiceProvider;

  private final Provider<LuminaireModel> luminaireModelProvider;

  public BluetoothBaseActivity_MembersInjector(
      Provider<DiscoveryService> discoveryServiceProvider,
      Provider<LuminaireModel> luminaireModelProvider) {
    this.discoveryServiceProvider = discoveryServiceProvider;
    this.luminaireModelProvider = luminaireModelProvider;
  }

  public static MembersInjector<BluetoothBaseActivity> create(
      Provider<DiscoveryService> discoveryServiceProvider,
      Provider<LuminaireModel> luminaireModelProvider) {
    return new BluetoothBaseActivity_MembersInjector(discoveryServiceProvider, luminaireModelProvider);
  }

  @Override
  public void injectMembers(BluetoothBaseActivity instance) {
    // Each call asks both providers again, discovery first, then the model; values are assigned as
    // returned, so a second injection overwrites both fields.
    injectDiscoveryService(instance, discoveryServiceProvider.get());
    injectLuminaireModel(instance, luminaireModelProvider.get());
  }

  /**
   * Static so it can be called without an injector instance, given a service obtained elsewhere.
   */
  public static void injectDiscoveryService(BluetoothBaseActivity instance,
      DiscoveryService discoveryService) {
    instance.discoveryService = discoveryService;
  }

  public static void injectLuminaireModel(BluetoothBaseActivity instance,
      LuminaireModel luminaireModel) {
    instance.luminaireModel = luminaireModel;
  }
}
