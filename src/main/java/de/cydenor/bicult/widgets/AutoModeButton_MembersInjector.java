/*
 * Sets the luminaireModel field of an AutoModeButton from a Dagger provider. injectMembers
 * resolves the provider on each call and hands the value to the static injectLuminaireModel, which
 * assigns the field directly.
 */
package de.cydenor.bicult.widgets;

import dagger.MembersInjector;

import de.cydenor.bicult.models.LuminaireModel;

import javax.inject.Provider;

public final class AutoModeButton_MembersInjector implements MembersInjector<AutoModeButton> {
  private final Provider<LuminaireModel> luminaireModelProvider;

  public AutoModeButton_MembersInjector(Provider<LuminaireModel> luminaireModelProvider) {
    this.luminaireModelProvider = luminaireModelProvider;
  }

  public static MembersInjector<AutoModeButton> create(
      Provider<LuminaireModel> luminaireModelProvider) {
    return new AutoModeButton_MembersInjector(luminaireModelProvider);
  }

  @Override
  public void injectMembers(AutoModeButton instance) {
    injectLuminaireModel(instance, luminaireModelProvider.get());
  }

  /**
   * Assigns the field directly, so luminaireModel on AutoModeButton must be reachable from this
   * package; any value, null included, is stored unchecked.
   */
  public static void injectLuminaireModel(AutoModeButton instance,
      LuminaireModel luminaireModel) {
    instance.luminaireModel = luminaireModel;
  }
}
