/*
 * Supplies the three Bluetooth services as singletons, each built by a direct constructor call.
 * One PairingService instance is passed into both BicultService and DiscoveryService, and all
 * three services receive the same LuminaireModel from DataModule.
 */
package de.cydenor.bicult.infrastructure

import android.content.Context
import dagger.Module
import dagger.Provides
import de.cydenor.bicult.models.LuminaireModel
import de.cydenor.bicult.services.BicultService
import de.cydenor.bicult.services.DiscoveryService
import de.cydenor.bicult.services.PairingService
import javax.inject.Singleton

@Module
class BluetoothModule(val context: Context) {

  @Provides
  @Singleton
  fun providesBicultService(luminaireModel: LuminaireModel,
                            pairingService: PairingService): BicultService = BicultService(luminaireModel, pairingService)

  @Provides
  @Singleton
  fun providesDiscoveryService(pairingService: PairingService,
                               luminaireModel: LuminaireModel): DiscoveryService = DiscoveryService(pairingService, luminaireModel)

  @Provides
  @Singleton
  fun providesPairingService(luminaireModel: LuminaireModel): PairingService = PairingService(context, luminaireModel)
}
