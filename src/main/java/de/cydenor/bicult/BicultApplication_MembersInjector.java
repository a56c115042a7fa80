/*
 * Fills six dependency fields of a BicultApplication from Dagger providers. create or the
 * constructor stores one Provider per dependency. injectMembers then asks each provider for a
 * value and hands it to a static inject method, which writes it straight into the matching field.
 * Those static methods can also be called alone to set a single field without any provider.
 */
package de.cydenor.bicult;

import dagger.MembersInjector;

import de.cydenor.bicult.infrastructure.BicultComponent;
import de.cydenor.bicult.models.LuminaireModel;
import de.cydenor.bicult.persistence.SceneRealm;
import de.cydenor.bicult.services.BicultService;
import de.cydenor.bicult.services.DiscoveryService;
import de.cydenor.bicult.services.PairingService;

import javax.inject.Provider;

public final class BicultApplication_MembersInjector implements MembersInjector<BicultApplication> {
    /**
     * Providers are held for the injector's whole lifetime and are read only inside injectMembers.
     */
    private final Provider<BicultComponent> bicultComponentProvider;
    private final Provider<BicultService> bicultServiceProvider;
    private final Provider<DiscoveryService> discoveryServiceProvider;
    private final Provider<LuminaireModel> luminaireModelProvider;
    private final Provider<PairingService> pairingServiceProvider;
    private final Provider<SceneRealm> sceneRealmProvider;

    /**
     * Parameters come in a different order than the fields are declared, and create uses this same
     * order, so callers must follow the parameter list rather than the field list.
     */
    public BicultApplication_MembersInjector(Provider<BicultComponent> bicultComponentProvider, Provider<SceneRealm> sceneRealmProvider, Provider<BicultService> bicultServiceProvider, Provider<LuminaireModel> luminaireModelProvider, Provider<DiscoveryService> discoveryServiceProvider, Provider<PairingService> pairingServiceProvider) {
        this.bicultComponentProvider = bicultComponentProvider;
        this.sceneRealmProvider = sceneRealmProvider;
        this.bicultServiceProvider = bicultServiceProvider;
        this.luminaireModelProvider = luminaireModelProvider;
        this.discoveryServiceProvider = discoveryServiceProvider;
        this.pairingServiceProvider = pairingServiceProvider;
    }

    public static MembersInjector<BicultApplication> create(Provider<BicultComponent> bicultComponentProvider, Provider<SceneRealm> sceneRealmProvider, Provider<BicultService> bicultServiceProvider, Provider<LuminaireModel> luminaireModelProvider, Provider<DiscoveryService> discoveryServiceProvider, Provider<PairingService> pairingServiceProvider) {
        return new BicultApplication_MembersInjector(bicultComponentProvider, sceneRealmProvider, bicultServiceProvider, luminaireModelProvider, discoveryServiceProvider, pairingServiceProvider);
    }

    /**
     * Each call fetches a value from every provider in this order: component, scene realm,
     * service, luminaire model, discovery, pairing. Whether repeated calls give the same objects
     * depends on the providers. Values are stored exactly as returned, null included, since
     * nothing here checks them. If a get() throws, the fields after it stay unset.
     */
    public void injectMembers(BicultApplication instance) {
        injectBicultComponent(instance, this.bicultComponentProvider.get());
        injectSceneRealm(instance, this.sceneRealmProvider.get());
        injectBicultService(instance, this.bicultServiceProvider.get());
        injectLuminaireModel(instance, this.luminaireModelProvider.get());
        injectDiscoveryService(instance, this.discoveryServiceProvider.get());
        injectPairingService(instance, this.pairingServiceProvider.get());
    }

    /**
     * Assigns the field directly, so BicultApplication must keep these fields visible to this
     * package and this class must stay in the same package.
     */
    public static void injectBicultComponent(BicultApplication instance, BicultComponent bicultComponent) {
        instance.bicultComponent = bicultComponent;
    }

    public static void injectSceneRealm(BicultApplication instance, SceneRealm sceneRealm) {
        instance.sceneRealm = sceneRealm;
    }

    public static void injectBicultService(BicultApplication instance, BicultService bicultService) {
        instance.bicultService = bicultService;
    }

    public static void injectLuminaireModel(BicultApplication instance, LuminaireModel luminaireModel) {
        instance.luminaireModel = luminaireModel;
    }

    public static void injectDiscoveryService(BicultApplication instance, DiscoveryService discoveryService) {
        instance.discoveryService = discoveryService;
    }

    public static void injectPairingService(BicultApplication instance, PairingService pairingService) {
        instance.pairingService = pairingService;
    }
}
