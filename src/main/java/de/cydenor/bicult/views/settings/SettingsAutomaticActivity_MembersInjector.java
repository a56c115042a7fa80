/*
 * Sets the four service and model fields of a SettingsAutomaticActivity. It has no setters of its
 * own: injectMembers routes every value through SettingsBaseActivity_MembersInjector's static
 * setters, which accept the activity as a SettingsBaseActivity. Values are fetched one at a time
 * from the four providers, in the order discovery, pairing, bicult service, model.
 */
package de.cydenor.bicult.views.settings;

import dagger.MembersInjector;

import de.cydenor.bicult.models.LuminaireModel;
import de.cydenor.bicult.services.BicultService;
import de.cydenor.bicult.services.DiscoveryService;
import de.cydenor.bicult.services.PairingService;

import javax.inject.Provider;

public final class SettingsAutomaticActivity_MembersInjector implements MembersInjector<SettingsAutomaticActivity> {
  private final Provider<DiscoveryService> discoveryServiceProvider;

  private final Provider<PairingService> pairingServiceProvider;

  private final Provider<BicultService> bicultServiceProvider;

  private final Provider<LuminaireModel> luminaireModelProvider;

  /**
   * The four providers are only stored here; none is asked for a value until injectMembers runs.
   */
  public SettingsAutomaticActivity_MembersInjector(
      Provider<DiscoveryService> discoveryServiceProvider,
      Provider<PairingService> pairingServiceProvider, Provider<BicultService> bicultServiceProvider,
      Provider<LuminaireModel> luminaireModelProvider) {
    this.discoveryServiceProvider = discoveryServiceProvider;
    this.pairingServiceProvider = pairingServiceProvider;
    this.bicultServiceProvider = bicultServiceProvider;
    this.luminaireModelProvider = luminaireModelProvider;
  }

  public static MembersInjector<SettingsAutomaticActivity> create(
      Provider<DiscoveryService> discoveryServiceProvider,
      Provider<PairingService> pairingServiceProvider, Provider<BicultService> bicultServiceProvider,
      Provider<LuminaireModel> luminaireModelProvider) {
    return new SettingsAutomaticActivity_MembersInjector(discoveryServiceProvider, pairingServiceProvider, bicultServiceProvider, luminaireModelProvider);
  }

  @Override
  public void injectMembers(SettingsAutomaticActivity instance) {
    // Each provider is asked once per call, and its value is assigned before the next provider is
    // asked, so a provider that throws leaves the later fields untouched.
    SettingsBaseActivity_MembersInjector.injectDiscoveryService(instance, discoveryServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectPairingService(instance, pairingServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectBicultService(instance, bicultServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectLuminaireModel(instance, luminaireModelProvider.get());
  }
}
