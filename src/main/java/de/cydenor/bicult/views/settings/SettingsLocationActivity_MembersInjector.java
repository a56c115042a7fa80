/*
 * Supplies the shared settings dependencies of a SettingsLocationActivity through Dagger. It
 * stores four providers when built and resolves none of them until injectMembers runs. That method
 * fetches each value and delegates the assignment to the static inject methods of
 * SettingsBaseActivity_MembersInjector. This screen's inherited members are filled exactly as for
 * any other settings screen that goes through those methods.
 */
package de.cydenor.bicult.views.settings;

import dagger.MembersInjector;

import de.cydenor.bicult.models.LuminaireModel;
import de.cydenor.bicult.services.BicultService;
import de.cydenor.bicult.services.DiscoveryService;
import de.cydenor.bicult.services.PairingService;

import javax.inject.Provider;

public final class SettingsLocationActivity_MembersInjector implements MembersInjector<SettingsLocationActivity> {
  /**
   * Held unresolved; get() is only called from injectMembers, so creating this injector has no
   * side effect on the services.
   */
  private final Provider<DiscoveryService> discoveryServiceProvider;

  private final Provider<PairingService> pairingServiceProvider;

  private final Provider<BicultService> bicultServiceProvider;

  private final Provider<LuminaireModel> luminaireModelProvider;

  public SettingsLocationActivity_MembersInjector(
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
   * Equivalent to the constructor; keep the four provider arguments in this order, since they are
   * stored positionally.
   */
  public static MembersInjector<SettingsLocationActivity> create(
      Provider<DiscoveryService> discoveryServiceProvider,
      Provider<PairingService> pairingServiceProvider,
      Provider<BicultService> bicultServiceProvider,
      Provider<LuminaireModel> luminaireModelProvider) {
    return new SettingsLocationActivity_MembersInjector(discoveryServiceProvider, pairingServiceProvider, bicultServiceProvider, luminaireModelProvider);
  }

  @Override
  public void injectMembers(SettingsLocationActivity instance) {
    // Order matters only for failure: a get() that throws leaves the later members unset. Each
    // call of injectMembers fetches fresh results from all four providers.
    SettingsBaseActivity_MembersInjector.injectDiscoveryService(instance, discoveryServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectPairingService(instance, pairingServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectBicultService(instance, bicultServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectLuminaireModel(instance, luminaireModelProvider.get());
  }
}
