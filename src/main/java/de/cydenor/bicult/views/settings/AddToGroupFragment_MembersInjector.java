/*
 * Sets the luminaireModel field of an AddToGroupFragment: injectMembers takes one model from the
 * held provider and passes it to the static setter, which can also be called directly with a model
 * obtained elsewhere.
 */
package de.cydenor.bicult.views.settings;

import dagger.MembersInjector;

import de.cydenor.bicult.models.LuminaireModel;

import javax.inject.Provider;

public final class AddToGroupFragment_MembersInjector implements MembersInjector<AddToGroupFragment> {
  private final Provider<LuminaireModel> luminaireModelProvider;

  public AddToGroupFragment_MembersInjector(Provider<LuminaireModel> luminaireModelProvider) {
    this.luminaireModelProvider = luminaireModelProvider;
  }

  public static MembersInjector<AddToGroupFragment> create(
      Provider<LuminaireModel> luminaireModelProvider) {
    return new AddToGroupFragment_MembersInjector(luminaireModelProvider);
  }

  @Override
  public void injectMembers(AddToGroupFragment instance) {
    // The provider is asked on each call, so injecting again replaces the model.
    injectLuminaireModel(instance, luminaireModelProvider.get());
  }

  public static void injectLuminaireModel(AddToGroupFragment instance,
      LuminaireModel luminaireModel) {
    instance.luminaireModel = luminaireModel;
  }
}
