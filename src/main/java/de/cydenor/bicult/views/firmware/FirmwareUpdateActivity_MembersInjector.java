/*
 * Sets the pairingService and luminaireModel fields of a FirmwareUpdateActivity. injectMembers
 * asks the pairing provider first and the model provider second, passing each value to a static
 * setter. The setters can also be called directly with values obtained elsewhere.
 */
package de.cydenor.bicult.views.firmware;

import dagger.MembersInjector;

import de.cydenor.bicult.models.LuminaireModel;
import de.cydenor.bicult.services.PairingService;

import javax.inject.Provider;

public final class FirmwareUpdateActivity_MembersInjector implements MembersInjector<FirmwareUpdateActivity> {
  /**
   * Providers rather than values are stored, so every injectMembers call fetches again.
   */
  private final Provider<PairingService> pairingServiceProvider;

  private final Provider<LuminaireModel> luminaireModelProvider;

  public FirmwareUpdateActivity_MembersInjector(Provider<PairingService> pairingServiceProvider,
      Provider<LuminaireModel> luminaireModelProvider) {
    this.pairingServiceProvider = pairingServiceProvider;
    this.luminaireModelProvider = luminaireModelProvider;
  }

  public static MembersInjector<FirmwareUpdateActivity> create(
      Provider<PairingService> pairingServiceProvider,
      Provider<LuminaireModel> luminaireModelProvider) {
    return new FirmwareUpdateActivity_MembersInjector(pairingServiceProvider, luminaireModelProvider);
  }

  @Override
  public void injectMembers(FirmwareUpdateActivity instance) {
    // Each injection asks both providers again, so repeating it replaces both fields with the
    // providers' current values.
    injectPairingService(instance, pairingServiceProvider.get());
    injectLuminaireModel(instance, luminaireModelProvider.get());
  }

  public static void injectPairingService(FirmwareUpdateActivity instance,
      PairingService pairingService) {
    instance.pairingService = pairingService;
  }

  public static void injectLuminaireModel(FirmwareUpdateActivity instance,
      LuminaireModel luminaireModel) {
    instance.luminaireModel = luminaireModel;
  }
}
