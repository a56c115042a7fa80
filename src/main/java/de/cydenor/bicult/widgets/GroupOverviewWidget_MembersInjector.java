/*
 * Sets the luminaireModel field of a GroupOverviewWidget through Dagger. The provider is stored at
 * construction and only resolved when injectMembers runs, which passes the value to the static
 * setter below.
 */
package de.cydenor.bicult.widgets;

import dagger.MembersInjector;

import de.cydenor.bicult.models.LuminaireModel;

import javax.inject.Provider;

public final class GroupOverviewWidget_MembersInjector implements MembersInjector<GroupOverviewWidget> {
  private final Provider<LuminaireModel> luminaireModelProvider;

  public GroupOverviewWidget_MembersInjector(Provider<LuminaireModel> luminaireModelProvider) {
    this.luminaireModelProvider = luminaireModelProvider;
  }

  public static MembersInjector<GroupOverviewWidget> create(
      Provider<LuminaireModel> luminaireModelProvider) {
    return new GroupOverviewWidget_MembersInjector(luminaireModelProvider);
  }

  @Override
  public void injectMembers(GroupOverviewWidget instance) {
    injectLuminaireModel(instance, luminaireModelProvider.get());
  }

  /**
   * Static so other code can set the model with a chosen value; it stores whatever it gets, null
   * included, by a direct field write.
   */
  public static void injectLuminaireModel(GroupOverviewWidget instance,
      LuminaireModel luminaireModel) {
    instance.luminaireModel = luminaireModel;
  }
}
