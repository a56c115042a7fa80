/*
 * Tests SceneRealm against a real Realm under Robolectric. Saving, updating and deleting by uuid
 * are checked, and the stored list is then read back through a new SceneRealm after Realm is
 * initialised again.
 */
package de.cydenor.bicult.persistence

import android.app.Application

import de.cydenor.bicult.models.Scene
import de.cydenor.bicult.models.SceneType

import io.reactivex.subjects.BehaviorSubject
import io.realm.Realm

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SceneRealmTest {

    @Before
    fun setUp() {
        Realm.init(RuntimeEnvironment.getApplication())
    }

    /**
     * The second int is read back later as indirectLightValue (60).
     */
    private fun scene(uuid: String, name: String, kelvin: Int) =
        Scene(uuid, BehaviorSubject.createDefault(name), kelvin, 40, 60, SceneType.SCENE)

    @Test
    fun scenesAreUpdatedInPlaceDeletedToAnEmptySlotAndOutlastANewStore() {
        val sceneRealm = SceneRealm()
        sceneRealm.save(scene("a", "MORNING", 3000))
        sceneRealm.save(scene("b", "EVENING", 2700))
        // Replaces the scene with uuid "a" in its slot, so the order stays a, b.
        sceneRealm.update(scene("a", "NOON", 5000))

        assertEquals(listOf("NOON", "EVENING"), sceneRealm.scenes().map { it.name.value })
        assertEquals(5000, sceneRealm.scenes()[0].kelvin)

        // The returned empty scene takes the deleted scene's slot and is stored as NEWSCENE.
        val emptyScene = sceneRealm.delete(scene("a", "NOON", 5000))

        // A new SceneRealm after a fresh init must still see what the first one stored.
        Realm.init(RuntimeEnvironment.getApplication())
        val stored = SceneRealm().scenes()
        assertEquals(listOf(emptyScene.uuid, "b"), stored.map { it.uuid })
        assertEquals(SceneType.NEWSCENE, stored[0].type)
        assertEquals(60, stored[1].indirectLightValue)
    }

    @Test
    fun deletingAnUnknownSceneKeepsTheList() {
        val sceneRealm = SceneRealm()
        sceneRealm.save(scene("a", "MORNING", 3000))

        // No stored scene has uuid "x", so the list is left as it was.
        sceneRealm.delete(scene("x", "OTHER", 3000))

        assertEquals(listOf("a"), sceneRealm.scenes().map { it.uuid })
    }
}
