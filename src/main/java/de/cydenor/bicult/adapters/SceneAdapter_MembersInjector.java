/*
 * Sets the scene realm, luminaire model and pairing service fields of a SceneAdapter. The three
 * providers given to create or the constructor are each read once per injectMembers call. Each
 * result goes through a static inject method that assigns the field directly, and those methods
 * also work on their own.
 */
package de.cydenor.bicult.adapters;

import dagger.MembersInjector;

import de.cydenor.bicult.models.LuminaireModel;
import de.cydenor.bicult.persistence.SceneRealm;
import de.cydenor.bicult.services.PairingService;

import javax.inject.Provider;

public final class SceneAdapter_MembersInjector implements MembersInjector<SceneAdapter> {
    private final Provider<LuminaireModel> luminaireModelProvider;
    private final Provider<PairingService> pairingServiceProvider;
    private final Provider<SceneRealm> sceneRealmProvider;

    public SceneAdapter_MembersInjector(Provider<SceneRealm> sceneRealmProvider, Provider<LuminaireModel> luminaireModelProvider, Provider<PairingService> pairingServiceProvider) {
        this.sceneRealmProvider = sceneRealmProvider;
        this.luminaireModelProvider = luminaireModelProvider;
        this.pairingServiceProvider = pairingServiceProvider;
    }

    public static MembersInjector<SceneAdapter> create(Provider<SceneRealm> sceneRealmProvider, Provider<LuminaireModel> luminaireModelProvider, Provider<PairingService> pairingServiceProvider) {
        return new SceneAdapter_MembersInjector(sceneRealmProvider, luminaireModelProvider, pairingServiceProvider);
    }

    /**
     * Fetches in the order scene realm, luminaire model, pairing service, matching the
     * constructor's parameter order. A provider that throws stops injection partway and leaves the
     * later fields unset.
     */
    public void injectMembers(SceneAdapter instance) {
        injectSceneRealm(instance, this.sceneRealmProvider.get());
        injectLuminaireModel(instance, this.luminaireModelProvider.get());
        injectPairingService(instance, this.pairingServiceProvider.get());
    }

    /**
     * Direct assignment means SceneAdapter's fields must stay visible to this package.
     */
    public static void injectSceneRealm(SceneAdapter instance, SceneRealm sceneRealm) {
        instance.sceneRealm = sceneRealm;
    }

    public static void injectLuminaireModel(SceneAdapter instance, LuminaireModel luminaireModel) {
        instance.luminaireModel = luminaireModel;
    }

    public static void injectPairingService(SceneAdapter instance, PairingService pairingService) {
        instance.pairingService = pairingService;
    }
}
