/*
 * Sets the luminaire model, pairing service and Bicult service fields of a SettingsAdapter from
 * three providers. create and the constructor only store the providers. Each injectMembers call
 * asks every provider for a value and passes it to a static inject method that writes the field.
 * Those methods can also set one field without any provider.
 */
package de.cydenor.bicult.adapters;

import dagger.MembersInjector;

import de.cydenor.bicult.models.LuminaireModel;
import de.cydenor.bicult.services.BicultService;
import de.cydenor.bicult.services.PairingService;

import javax.inject.Provider;

public final class SettingsAdapter_MembersInjector implements MembersInjector<SettingsAdapter> {
    private final Provider<BicultService> bicultServiceProvider;
    private final Provider<LuminaireModel> luminaireModelProvider;
    private final Provider<PairingService> pairingServiceProvider;

    /**
     * Fields are declared alphabetically, but arguments come as luminaire model, pairing service,
     * Bicult service, the same order create and injectMembers use.
     */
    public SettingsAdapter_MembersInjector(Provider<LuminaireModel> luminaireModelProvider, Provider<PairingService> pairingServiceProvider, Provider<BicultService> bicultServiceProvider) {
        this.luminaireModelProvider = luminaireModelProvider;
        this.pairingServiceProvider = pairingServiceProvider;
        this.bicultServiceProvider = bicultServiceProvider;
    }

    public static MembersInjector<SettingsAdapter> create(Provider<LuminaireModel> luminaireModelProvider, Provider<PairingService> pairingServiceProvider, Provider<BicultService> bicultServiceProvider) {
        return new SettingsAdapter_MembersInjector(luminaireModelProvider, pairingServiceProvider, bicultServiceProvider);
    }

    public void injectMembers(SettingsAdapter instance) {
        injectLuminaireModel(instance, this.luminaireModelProvider.get());
        injectPairingService(instance, this.pairingServiceProvider.get());
        injectBicultService(instance, this.bicultServiceProvider.get());
    }

    public static void injectLuminaireModel(SettingsAdapter instance, LuminaireModel luminaireModel) {
        instance.luminaireModel = luminaireModel;
    }

    public static void injectPairingService(SettingsAdapter instance, PairingService pairingService) {
        instance.pairingService = pairingService;
    }

    /**
     * Stores the value without a null check, so whatever the provider yields, null included, ends
     * up in the field.
     */
    public static void injectBicultService(SettingsAdapter instance, BicultService bicultService) {
        instance.bicultService = bicultService;
    }
}
