/*
 * Sets the four service and model fields of a SettingsCalibrationActivity without setters of its
 * own. injectMembers passes each value to the matching static setter of
 * SettingsBaseActivity_MembersInjector, which accepts the activity as a SettingsBaseActivity. The
 * providers are asked in the order discovery, pairing, bicult service, model.
 */
package de.cydenor.bicult.views.settings;

import dagger.MembersInjector;

import de.cydenor.bicult.models.LuminaireModel;
import de.cydenor.bicult.services.BicultService;
import de.cydenor.bicult.services.DiscoveryService;
import de.cydenor.bicult.services.PairingService;

import javax.inject.Provider;

public final class SettingsCalibrationActivity_MembersInjector implements MembersInjector<SettingsCalibrationActivity> {
  private final Provider<DiscoveryService> discoveryServiceProvider;

  private final Provider<PairingService> pairingServiceProvider;

  private final Provider<BicultService> bicultServiceProvider;

  private final Provider<LuminaireModel> luminaireModelProvider;

  /**
   * Only stores the providers; nothing is fetched before injectMembers.
   */
  public SettingsCalibrationActivity_MembersInjector(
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
   * Equivalent to the constructor; a new injector is returned on every call.
   */
  public static MembersInjector<SettingsCalibrationActivity> create(
      Provider<DiscoveryService> discoveryServiceProvider,
      Provider<PairingService> pairingServiceProvider,
      Provider<BicultService> bicultServiceProvider,
      Provider<LuminaireModel> luminaireModelProvider) {
    return new SettingsCalibrationActivity_MembersInjector(discoveryServiceProvider, pairingServiceProvider, bicultServiceProvider, luminaireModelProvider);
  }

  @Override
  public void injectMembers(SettingsCalibrationActivity instance) {
    // One value per provider per call, each assigned before the next provider is asked. A provider
    // that throws leaves the later fields untouched, and a second call replaces all four.
    SettingsBaseActivity_MembersInjector.injectDiscoveryService(instance, discoveryServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectPairingService(instance, pairingServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectBicultService(instance, bicultServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectLuminaireModel(instance, luminaireModelProvider.get());
  }
}
