/*
 * Sets the luminaireModel field of a TemperatureSlider through Dagger. injectMembers resolves the
 * stored provider on every call and delegates the assignment to the static injectLuminaireModel.
 */
package de.cydenor.bicult.widgets;

import dagger.MembersInjector;

import de.cydenor.bicult.models.LuminaireModel;

import javax.inject.Provider;

public final class TemperatureSlider_MembersInjector implements MembersInjector<TemperatureSlider> {
  private final Provider<LuminaireModel> luminaireModelProvider;

  public TemperatureSlider_MembersInjector(Provider<LuminaireModel> luminaireModelProvider) {
    this.luminaireModelProvider = luminaireModelProvider;
  }

  public static MembersInjector<TemperatureSlider> create(
      Provider<LuminaireModel> luminaireModelProvider) {
    return new TemperatureSlider_MembersInjector(luminaireModelProvider);
  }

  @Override
  public void injectMembers(TemperatureSlider instance) {
    injectLuminaireModel(instance, luminaireModelProvider.get());
  }

  /**
   * A direct, unchecked field write, usable on its own to give a slider a specific model; the
   * field must be visible within this package.
   */
  public static void injectLuminaireModel(TemperatureSlider instance,
      LuminaireModel luminaireModel) {
    instance.luminaireModel = luminaireModel;
  }
}
