/*
 * Describes a light scene: two levels, a kelvin value and a type, with the name held in a subject
 * so it can be observed and edited. The companion builds fresh template scenes, toRealmEntity maps
 * a scene into its persistence form, and isValid checks a list for unnamed scenes of type SCENE.
 */
package de.cydenor.bicult.models

import de.cydenor.bicult.persistence.interfaces.IRealmConvertible
import de.cydenor.bicult.persistence.model.RMScene
import io.reactivex.subjects.BehaviorSubject
import java.util.UUID

data class Scene(
    var uuid: String,
    var name: BehaviorSubject<String?> = BehaviorSubject.createDefault(""),
    var kelvin: Int,
    var directLightValue: Int,
    var indirectLightValue: Int,
    var type: SceneType,
    var isInEditMode: Boolean = false
) : IRealmConvertible<RMScene> {
    companion object {
        /**
         * A getter, so each access yields a new scene with a new random uuid, 5000 kelvin and both
         * levels at 0.
         */
        val emptyScene: Scene get() {
            return Scene(
                UUID.randomUUID().toString(),
                BehaviorSubject.createDefault(""),
                5000,
                0,
                0,
                SceneType.NEWSCENE
            )
        }

        /**
         * Each access also yields a new scene, so two reads are never equal and their uuids never
         * match.
         */
        val sceneWithTypeNone: Scene get() {
            return Scene(
                UUID.randomUUID().toString(),
                BehaviorSubject.createDefault(""),
                0,
                0,
                0,
                SceneType.NONE
            )
        }
    }

    /**
     * A null name is stored as an empty string, and the type is stored through its value.
     */
    override fun toRealmEntity(): RMScene {
        return RMScene(
            uuid,
            name.value ?: "",
            kelvin,
            directLightValue,
            indirectLightValue,
            type.value
        )
    }

    /**
     * Returns the current name; a null name gives the text "null".
     */
    override fun toString(): String {
        return name.value.toString()
    }
}

/**
 * False if any SCENE-type entry has a null or empty name; other types may be unnamed, and an empty
 * list counts as valid.
 */
fun List<Scene>.isValid(): Boolean =
    this.none { it.type == SceneType.SCENE && it.name.value.isNullOrEmpty() }
