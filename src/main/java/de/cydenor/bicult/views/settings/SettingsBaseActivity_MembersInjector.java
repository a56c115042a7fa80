/*
 * Sets the discoveryService, pairingService, bicultService and luminaireModel fields of a
 * SettingsBaseActivity. injectMembers takes one value from each provider in that order and hands
 * it to a static setter. The setters accept any SettingsBaseActivity, and the injectors for the
 * automatic, calibration, edit-group and edit-lamp settings activities call them directly instead
 * of keeping setters of their own.
 */
package de.cydenor.bicult.views.settings;

import dagger.MembersInjector;

import de.cydenor.bicult.models.LuminaireModel;
import de.cydenor.bicult.services.BicultService;
import de.cydenor.bicult.services.DiscoveryService;
import de.cydenor.bicult.services.PairingService;

import javax.inject.Provider;

public final class SettingsBaseActivity_MembersInjector implements MembersInjector<SettingsBaseActivity> {
  private final Provider<DiscoveryService> discoveryServiceProvider;

  private final Provider<PairingService> pairingServiceProvider;

  private final Provider<BicultService> bicultServiceProvider;

  private final Provider<LuminaireModel> luminaireModelProvider;

  /**
   * Stores the providers without calling them; values are fetched only in injectMembers.
   */
  public SettingsBaseActivity_MembersInjector(Provider<DiscoveryService> discoveryServiceProvider,
      Provider<PairingService> pairingServiceProvider,
      Provider<BicultService> bicultServiceProvider,
      Provider<LuminaireModel> luminaireModelProvider) {
    this.discoveryServiceProvider = discoveryServiceProvider;
    this.pairingServiceProvider = pairingServiceProvider;
    this.bicultServiceProvider = bicultServiceProvider;
    this.luminaireModelProvider = luminaireModelProvider;
  }

  public static MembersInjector<SettingsBaseActivity> create(
      Provider<DiscoveryService> discoveryServiceProvider,
      Provider<PairingService> pairingServiceProvider,
      Provider<BicultService> bicultServiceProvider,
      Provider<LuminaireModel> luminaireModelProvider) {
    return new SettingsBaseActivity_MembersInjector(discoveryServiceProvider, pairingServiceProvider, bicultServiceProvider, luminaireModelProvider);
  }

  @Override
  public void injectMembers(SettingsBaseActivity instance) {
    // Each assignment finishes before the next provider is asked, so if a provider throws, the
    // fields after it keep their previous values.
    injectDiscoveryService(instance, discoveryServiceProvider.get());
    injectPairingService(instance, pairingServiceProvider.get());
    injectBicultService(instance, bicultServiceProvider.get());
    injectLuminaireModel(instance, luminaireModelProvider.get());
  }

  /**
   * Static and typed to SettingsBaseActivity so the subclass injectors can set this field on their
   * own activities.
   */
  public static void injectDiscoveryService(SettingsBaseActivity instance,
      DiscoveryService discoveryService) {
    instance.discoveryService = discoveryService;
  }

  public static void injectPairingService(SettingsBaseActivity instance,
      PairingService pairingService) {
    instance.pairingService = pairingService;
  }

  /**
   * Values are assigned exactly as given; no null check is made here.
   */
  public static void injectBicultService(SettingsBaseActivity instance,
      BicultService bicultService) {
    instance.bicultService = bicultService;
  }

  public static void injectLuminaireModel(SettingsBaseActivity instance,
      LuminaireModel luminaireModel) {
    instance.luminaireModel = luminaireModel;
  }
}
