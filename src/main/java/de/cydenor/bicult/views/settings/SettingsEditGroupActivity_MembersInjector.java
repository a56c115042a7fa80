/*
 * Sets the four service and model fields of a SettingsEditGroupActivity by delegating every
 * assignment to SettingsBaseActivity_MembersInjector's static setters; this class declares none
 * itself. injectMembers fetches from the providers in the order discovery, pairing, bicult
 * service, model, so those setters see the activity as a SettingsBaseActivity.
 */
package de.cydenor.bicult.views.settings;

import dagger.MembersInjector;

import de.cydenor.bicult.models.LuminaireModel;
import de.cydenor.bicult.services.BicultService;
import de.cydenor.bicult.services.DiscoveryService;
import de.cydenor.bicult.services.PairingService;

import javax.inject.Provider;

public final class SettingsEditGroupActivity_MembersInjector implements MembersInjector<SettingsEditGroupActivity> {
  private final Provider<DiscoveryService> discoveryServiceProvider;

  private final Provider<PairingService> pairingServiceProvider;

  private final Provider<BicultService> bicultServiceProvider;

  private final Provider<LuminaireModel> luminaireModelProvider;

  /**
   * Keeps the providers only; no value is requested until injectMembers is called.
   */
  public SettingsEditGroupActivity_MembersInjector(
      Provider<DiscoveryService> discoveryServiceProvider,
      Provider<PairingService> pairingServiceProvider,
      Provider<BicultService> bicultServiceProvider,
      Provider<LuminaireModel> luminaireModelProvider) {
    this.discoveryServiceProvider = discoveryServiceProvider;
    this.pairingServiceProvider = pairingServiceProvider;
    this.bicultServiceProvider = bicultServiceProvider;
    this.luminaireModelProvider = luminaireModelProvider;
  }

  /**
   * Builds a new injector each time, the same as calling the constructor.
   */
  public static MembersInjector<SettingsEditGroupActivity> create(
      Provider<DiscoveryService> discoveryServiceProvider,
      Provider<PairingService> pairingServiceProvider,
      Provider<BicultService> bicultServiceProvider,
      Provider<LuminaireModel> luminaireModelProvider) {
    return new SettingsEditGroupActivity_MembersInjector(discoveryServiceProvider, pairingServiceProvider, bicultServiceProvider, luminaireModelProvider);
  }

  @Override
  public void injectMembers(SettingsEditGroupActivity instance) {
    // Each provider is asked once and its value stored before the next is asked. If one throws,
    // the remaining fields stay as they were; calling again replaces all four with fresh provider
    // values.
    SettingsBaseActivity_MembersInjector.injectDiscoveryService(instance, discoveryServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectPairingService(instance, pairingServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectBicultService(instance, bicultServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectLuminaireModel(instance, luminaireModelProvider.get());
  }
}
