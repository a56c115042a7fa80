/*
 * Realm record for a scene, keyed by uuid, with defaults so Realm can build it without arguments;
 * toModel turns it into a Scene.
 */
package de.cydenor.bicult.persistence.model

import de.cydenor.bicult.models.Scene
import de.cydenor.bicult.models.SceneType
import de.cydenor.bicult.persistence.interfaces.IModelConvertible
import io.reactivex.subjects.BehaviorSubject
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class RMScene(
  @PrimaryKey var uuid: String = "",
  var name: String = "",
  var kelvin: Int = 0,
  var directLightValue: Int = 0,
  var indirectLightValue: Int = 0,
  var type: Int = SceneType.NEWSCENE.value
) : RealmObject(),
  IModelConvertible<Scene> {
  override fun toModel(): Scene {
    // The name is wrapped in a BehaviorSubject that starts with the stored name.
    val name = BehaviorSubject.createDefault(this.name)
    // When fromInt gives null for a stored code, the scene falls back to SceneType.SCENE.
    val type = SceneType.fromInt(type)
    return Scene(
      this.uuid, name, this.kelvin, this.directLightValue, this.indirectLightValue, type ?: SceneType.SCENE
    )
  }
}
