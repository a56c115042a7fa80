/*
 * Sets the discoveryService field of a BluetoothDisabledActivity: injectMembers takes one value
 * from the held provider and passes it to the static setter, which can also be called directly
 * with a service obtained elsewhere.
 */
package de.cydenor.bicult.views;

import dagger.MembersInjector;

import de.cydenor.bicult.services.DiscoveryService;

import javax.inject.Provider;

public final class BluetoothDisabledActivity_MembersInjector implements MembersInjector<BluetoothDisabledActivity> {
  private final Provider<DiscoveryService> discoveryServiceProvider;

  public BluetoothDisabledActivity_MembersInjector(
      Provider<DiscoveryService> discoveryServiceProvider) {
    this.discoveryServiceProvider = discoveryServiceProvider;
  }

  public static MembersInjector<BluetoothDisabledActivity> create(
      Provider<DiscoveryService> discoveryServiceProvider) {
    return new BluetoothDisabledActivity_MembersInjector(discoveryServiceProvider);
  }

  @Override
  public void injectMembers(BluetoothDisabledActivity instance) {
    // The provider is asked on each call, so repeated injection replaces the field with its latest
    // value.
    injectDiscoveryService(instance, discoveryServiceProvider.get());
  }

  public static void injectDiscoveryService(BluetoothDisabledActivity instance,
      DiscoveryService discoveryService) {
    instance.discoveryService = discoveryService;
  }
}
