/*
 * Sets the luminaireModel field of a SettingsCalibrationPageFragment: injectMembers takes one
 * model from the held provider and passes it to the static setter, which can also be called with a
 * model obtained elsewhere.
 */
package de.cydenor.bicult.views.settings;

import dagger.MembersInjector;

import de.cydenor.bicult.models.LuminaireModel;

import javax.inject.Provider;

public final class SettingsCalibrationPageFragment_MembersInjector implements MembersInjector<SettingsCalibrationPageFragment> {
  private final Provider<LuminaireModel> luminaireModelProvider;

  public SettingsCalibrationPageFragment_MembersInjector(
      Provider<LuminaireModel> luminaireModelProvider) {
    this.luminaireModelProvider = luminaireModelProvider;
  }

  public static MembersInjector<SettingsCalibrationPageFragment> create(
      Provider<LuminaireModel> luminaireModelProvider) {
    return new SettingsCalibrationPageFragment_MembersInjector(luminaireModelProvider);
  }

  @Override
  public void injectMembers(SettingsCalibrationPageFragment instance) {
    // The provider is asked on each call, and the model is assigned as returned, without a null
    // check.
    injectLuminaireModel(instance, luminaireModelProvider.get());
  }

  public static void injectLuminaireModel(SettingsCalibrationPageFragment instance,
      LuminaireModel luminaireModel) {
    instance.luminaireModel = luminaireModel;
  }
}
