// Stand-in for Realm's io.realm.RealmResults (Realm's native library runs only on Android).
// The objects a query found, in insertion order (a snapshot, not a live list);
// deleteAllFromRealm() removes them from the store inside the running transaction.
package io.realm

class RealmResults<E : RealmObject> internal constructor(
    private val realm: Realm,
    private val clazz: Class<E>,
    private val keys: List<Any>,
    private val objects: List<E>
) : AbstractList<E>() {
    override val size: Int get() = objects.size
    override fun get(index: Int): E = objects[index]

    fun deleteAllFromRealm(): Boolean = realm.delete(clazz, keys)
}
