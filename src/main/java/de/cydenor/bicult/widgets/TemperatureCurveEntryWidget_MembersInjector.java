/*
 * Sets the luminaireModel field of a TemperatureCurveEntryWidget through Dagger. The constructor
 * keeps the provider, and injectMembers resolves it on each call and passes the result to
 * injectLuminaireModel, which writes the field.
 */
package de.cydenor.bicult.widgets;

import dagger.MembersInjector;

import de.cydenor.bicult.models.LuminaireModel;

import javax.inject.Provider;

public final class TemperatureCurveEntryWidget_MembersInjector implements MembersInjector<TemperatureCurveEntryWidget> {
  private final Provider<LuminaireModel> luminaireModelProvider;

  public TemperatureCurveEntryWidget_MembersInjector(
      Provider<LuminaireModel> luminaireModelProvider) {
    this.luminaireModelProvider = luminaireModelProvider;
  }

  public static MembersInjector<TemperatureCurveEntryWidget> create(
      Provider<LuminaireModel> luminaireModelProvider) {
    return new TemperatureCurveEntryWidget_MembersInjector(luminaireModelProvider);
  }

  @Override
  public void injectMembers(TemperatureCurveEntryWidget instance) {
    injectLuminaireModel(instance, luminaireModelProvider.get());
  }

  /**
   * Static direct field assignment; the field must be accessible from this package, and any value,
   * null included, is stored without a check.
   */
  public static void injectLuminaireModel(TemperatureCurveEntryWidget instance,
      LuminaireModel luminaireModel) {
    instance.luminaireModel = luminaireModel;
  }
}
