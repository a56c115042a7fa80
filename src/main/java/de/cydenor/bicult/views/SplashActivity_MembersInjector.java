/*
 * Sets the discoveryService and luminaireModel fields of a SplashActivity. Unlike HomeActivity's
 * injector, it uses its own static setters typed to SplashActivity rather than the
 * BluetoothBaseActivity ones. injectMembers asks each provider once, discovery first.
 */
package de.cydenor.bicult.views;

import dagger.MembersInjector;

import de.cydenor.bicult.models.LuminaireModel;
import de.cydenor.bicult.services.DiscoveryService;

import javax.inject.Provider;

public final class SplashActivity_MembersInjector implements MembersInjector<SplashActivity> {
  private final Provider<DiscoveryService> discoveryServiceProvider;

  private final Provider<LuminaireModel> luminaireModelProvider;

  public SplashActivity_MembersInjector(Provider<DiscoveryService> discoveryServiceProvider,
      Provider<LuminaireModel> luminaireModelProvider) {
    this.discoveryServiceProvider = discoveryServiceProvider;
    this.luminaireModelProvider = luminaireModelProvider;
  }

  public static MembersInjector<SplashActivity> create(
      Provider<DiscoveryService> discoveryServiceProvider,
      Provider<LuminaireModel> luminaireModelProvider) {
    return new SplashActivity_MembersInjector(discoveryServiceProvider, luminaireModelProvider);
  }

  @Override
  public void injectMembers(SplashActivity instance) {
    injectDiscoveryService(instance, discoveryServiceProvider.get());
    // The model is fetched only after the discovery service is assigned; both are stored as
    // returned, null included.
    injectLuminaireModel(instance, luminaireModelProvider.get());
  }

  /**
   * Static setters let a caller assign either field directly without building this injector.
   */
  public static void injectDiscoveryService(SplashActivity instance,
      DiscoveryService discoveryService) {
    instance.discoveryService = discoveryService;
  }

  public static void injectLuminaireModel(SplashActivity instance,
      LuminaireModel luminaireModel) {
    instance.luminaireModel = luminaireModel;
  }
}
