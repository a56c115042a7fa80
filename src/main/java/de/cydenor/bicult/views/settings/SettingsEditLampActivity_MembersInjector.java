/*
 * Sets the four service and model fields of a SettingsEditLampActivity, relying entirely on
 * SettingsBaseActivity_MembersInjector's static setters, which take the activity as a
 * SettingsBaseActivity. injectMembers pulls one value from each provider in the order discovery,
 * pairing, bicult service, model and assigns it before moving on.
 */
package de.cydenor.bicult.views.settings;

import dagger.MembersInjector;

import de.cydenor.bicult.models.LuminaireModel;
import de.cydenor.bicult.services.BicultService;
import de.cydenor.bicult.services.DiscoveryService;
import de.cydenor.bicult.services.PairingService;

import javax.inject.Provider;

public final class SettingsEditLampActivity_MembersInjector implements MembersInjector<SettingsEditLampActivity> {
  private final Provider<DiscoveryService> discoveryServiceProvider;

  private final Provider<PairingService> pairingServiceProvider;

  private final Provider<BicultService> bicultServiceProvider;

  private final Provider<LuminaireModel> luminaireModelProvider;

  /**
   * Only holds the providers; values are fetched later, in injectMembers.
   */
  public SettingsEditLampActivity_MembersInjector(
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
   * Returns a new injector on every call, just as the constructor would.
   */
  public static MembersInjector<SettingsEditLampActivity> create(
      Provider<DiscoveryService> discoveryServiceProvider,
      Provider<PairingService> pairingServiceProvider,
      Provider<BicultService> bicultServiceProvider,
      Provider<LuminaireModel> luminaireModelProvider) {
    return new SettingsEditLampActivity_MembersInjector(discoveryServiceProvider, pairingServiceProvider, bicultServiceProvider, luminaireModelProvider);
  }

  @Override
  public void injectMembers(SettingsEditLampActivity instance) {
    // Values are fetched and assigned one at a time, so a throwing provider stops the sequence and
    // leaves the later fields untouched; repeating the call overwrites all four fields.
    SettingsBaseActivity_MembersInjector.injectDiscoveryService(instance, discoveryServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectPairingService(instance, pairingServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectBicultService(instance, bicultServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectLuminaireModel(instance, luminaireModelProvider.get());
  }
}
