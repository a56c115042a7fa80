/*
 * Sets the luminaireModel field of a LampWidget from a Dagger provider. injectMembers resolves the
 * provider once per call and delegates the assignment to the static injectLuminaireModel.
 */
package de.cydenor.bicult.widgets;

import dagger.MembersInjector;

import de.cydenor.bicult.models.LuminaireModel;

import javax.inject.Provider;

public final class LampWidget_MembersInjector implements MembersInjector<LampWidget> {
  private final Provider<LuminaireModel> luminaireModelProvider;

  public LampWidget_MembersInjector(Provider<LuminaireModel> luminaireModelProvider) {
    this.luminaireModelProvider = luminaireModelProvider;
  }

  public static MembersInjector<LampWidget> create(
      Provider<LuminaireModel> luminaireModelProvider) {
    return new LampWidget_MembersInjector(luminaireModelProvider);
  }

  @Override
  public void injectMembers(LampWidget instance) {
    injectLuminaireModel(instance, luminaireModelProvider.get());
  }

  /**
   * A direct field write, so the widget's luminaireModel must be visible within this package; the
   * argument is not checked for null.
   */
  public static void injectLuminaireModel(LampWidget instance, LuminaireModel luminaireModel) {
    instance.luminaireModel = luminaireModel;
  }
}
