/*
 * Sets the bicultService field of a BluetoothConnectionLostActivity: injectMembers takes one value
 * from the held provider and passes it to the static setter, which can also be called directly
 * with a service obtained elsewhere.
 */
package de.cydenor.bicult.views;

import dagger.MembersInjector;

import de.cydenor.bicult.services.BicultService;

import javax.inject.Provider;

public final class BluetoothConnectionLostActivity_MembersInjector implements MembersInjector<BluetoothConnectionLostActivity> {
  private final Provider<BicultService> bicultServiceProvider;

  public BluetoothConnectionLostActivity_MembersInjector(
      Provider<BicultService> bicultServiceProvider) {
    this.bicultServiceProvider = bicultServiceProvider;
  }

  public static MembersInjector<BluetoothConnectionLostActivity> create(
      Provider<BicultService> bicultServiceProvider) {
    return new BluetoothConnectionLostActivity_MembersInjector(bicultServiceProvider);
  }

  @Override
  public void injectMembers(BluetoothConnectionLostActivity instance) {
    // The provider is asked on each call, so repeated injection replaces the field with its latest
    // value.
    injectBicultService(instance, bicultServiceProvider.get());
  }

  public static void injectBicultService(BluetoothConnectionLostActivity instance,
      BicultService bicultService) {
    instance.bicultService = bicultService;
  }
}
