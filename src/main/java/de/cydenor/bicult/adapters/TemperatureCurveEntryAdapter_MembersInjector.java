/*
 * Sets the single luminaire model field of a TemperatureCurveEntryAdapter. create stores one
 * provider, and each injectMembers call reads it and assigns the result through
 * injectLuminaireModel, which can also be called alone with a ready value.
 */
package de.cydenor.bicult.adapters;

import dagger.MembersInjector;

import de.cydenor.bicult.models.LuminaireModel;

import javax.inject.Provider;

public final class TemperatureCurveEntryAdapter_MembersInjector implements MembersInjector<TemperatureCurveEntryAdapter> {
    private final Provider<LuminaireModel> luminaireModelProvider;

    public TemperatureCurveEntryAdapter_MembersInjector(Provider<LuminaireModel> luminaireModelProvider) {
        this.luminaireModelProvider = luminaireModelProvider;
    }

    public static MembersInjector<TemperatureCurveEntryAdapter> create(Provider<LuminaireModel> luminaireModelProvider) {
        return new TemperatureCurveEntryAdapter_MembersInjector(luminaireModelProvider);
    }

    /**
     * Calling this again overwrites the field with whatever get() returns at that moment.
     */
    public void injectMembers(TemperatureCurveEntryAdapter instance) {
        injectLuminaireModel(instance, this.luminaireModelProvider.get());
    }

    public static void injectLuminaireModel(TemperatureCurveEntryAdapter instance, LuminaireModel luminaireModel) {
        instance.luminaireModel = luminaireModel;
    }
}
