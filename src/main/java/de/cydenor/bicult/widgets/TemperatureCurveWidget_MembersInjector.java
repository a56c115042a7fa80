/*
 * Sets the luminaireModel field of a TemperatureCurveWidget from a Dagger provider. Nothing is
 * resolved at construction; each injectMembers call obtains a value and hands it to the static
 * setter.
 */
package de.cydenor.bicult.widgets;

import dagger.MembersInjector;

import de.cydenor.bicult.models.LuminaireModel;

import javax.inject.Provider;

public final class TemperatureCurveWidget_MembersInjector implements MembersInjector<TemperatureCurveWidget> {
  private final Provider<LuminaireModel> luminaireModelProvider;

  public TemperatureCurveWidget_MembersInjector(Provider<LuminaireModel> luminaireModelProvider) {
    this.luminaireModelProvider = luminaireModelProvider;
  }

  public static MembersInjector<TemperatureCurveWidget> create(
      Provider<LuminaireModel> luminaireModelProvider) {
    return new TemperatureCurveWidget_MembersInjector(luminaireModelProvider);
  }

  @Override
  public void injectMembers(TemperatureCurveWidget instance) {
    injectLuminaireModel(instance, luminaireModelProvider.get());
  }

  /**
   * Writes the widget's field directly, so luminaireModel cannot be private there; the value, null
   * included, is taken unchecked.
   */
  public static void injectLuminaireModel(TemperatureCurveWidget instance,
      LuminaireModel luminaireModel) {
    instance.luminaireModel = luminaireModel;
  }
}
