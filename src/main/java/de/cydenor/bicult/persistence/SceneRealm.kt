/*
 * Reads and writes Scene models in the default Realm, converting each to and from RMScene records
 * inside a transaction whose Realm instance is then closed. Deleting a scene keeps its place in
 * the list: the matching entry becomes an empty scene and the whole stored list is rewritten.
 */
package de.cydenor.bicult.persistence

import de.cydenor.bicult.models.Scene
import de.cydenor.bicult.persistence.interfaces.IRealm
import de.cydenor.bicult.persistence.interfaces.startTransaction
import de.cydenor.bicult.persistence.model.RMScene

class SceneRealm : IRealm<Scene, RMScene> {

    fun scenes(): MutableList<Scene> {
        // The list is assigned inside the transaction and mapped to models there, before the Realm
        // closes, so no live Realm results are returned.
        var result = mutableListOf<Scene>()
        startTransaction {
            result =
                it.where(RMScene::class.java).findAll().map { scene -> scene.toModel() }
                    .toMutableList()
        }
        return result
    }

    /**
     * Currently the same as [update]
     */
    override fun save(entity: Scene) {
        update(entity)
    }

    override fun update(entity: Scene) {
        startTransaction {
            it.insertOrUpdate(entity.toRealmEntity())
        }
    }


    override fun delete(entity: Scene): Scene {
        val scenes = scenes()
        // Scenes are matched by uuid. When none matches, the list is written back unchanged and an
        // empty scene is still returned.
        val index = scenes.indexOfFirst { it.uuid == entity.uuid }
        val emptyScene = Scene.emptyScene
        if (index != -1) {
            scenes[index] = emptyScene
        }
        // Everything is cleared and written back in one transaction, so a failure partway through
        // leaves the stored list as it was.
        startTransaction { realm ->
            realm.where(RMScene::class.java).findAll().deleteAllFromRealm()
            scenes.forEach { realm.insertOrUpdate(it.toRealmEntity()) }
        }
        return emptyScene
    }

    override fun deleteAll() {
        startTransaction {
            it.where(RMScene::class.java).findAll().deleteAllFromRealm()
        }
    }
}
