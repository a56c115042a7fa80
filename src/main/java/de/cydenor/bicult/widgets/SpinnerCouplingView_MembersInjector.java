/*
 * Sets two fields of a SpinnerCouplingView, its luminaire model and its pairing service, from
 * Dagger providers. Both providers are stored unresolved. injectMembers fetches the model first
 * and the pairing service second, assigning each through its own static method. If the first get()
 * throws, the pairing service is never set.
 */
package de.cydenor.bicult.widgets;

import dagger.MembersInjector;

import de.cydenor.bicult.models.LuminaireModel;
import de.cydenor.bicult.services.PairingService;

import javax.inject.Provider;

public final class SpinnerCouplingView_MembersInjector implements MembersInjector<SpinnerCouplingView> {
  private final Provider<LuminaireModel> luminaireModelProvider;

  /**
   * Like the model provider, this is resolved only inside injectMembers, never at construction.
   */
  private final Provider<PairingService> pairingServiceProvider;

  public SpinnerCouplingView_MembersInjector(Provider<LuminaireModel> luminaireModelProvider,
      Provider<PairingService> pairingServiceProvider) {
    this.luminaireModelProvider = luminaireModelProvider;
    this.pairingServiceProvider = pairingServiceProvider;
  }

  /**
   * Same effect as the constructor; the luminaire model provider comes first and the pairing
   * service provider second.
   */
  public static MembersInjector<SpinnerCouplingView> create(
      Provider<LuminaireModel> luminaireModelProvider,
      Provider<PairingService> pairingServiceProvider) {
    return new SpinnerCouplingView_MembersInjector(luminaireModelProvider, pairingServiceProvider);
  }

  @Override
  public void injectMembers(SpinnerCouplingView instance) {
    injectLuminaireModel(instance, luminaireModelProvider.get());
    injectPairingService(instance, pairingServiceProvider.get());
  }

  /**
   * Writes the field directly, so luminaireModel must be visible from this package; null is stored
   * as given.
   */
  public static void injectLuminaireModel(SpinnerCouplingView instance,
      LuminaireModel luminaireModel) {
    instance.luminaireModel = luminaireModel;
  }

  /**
   * Assigns the pairing service field directly with no check, independently of the model setter,
   * so either can be called alone.
   */
  public static void injectPairingService(SpinnerCouplingView instance,
      PairingService pairingService) {
    instance.pairingService = pairingService;
  }
}
