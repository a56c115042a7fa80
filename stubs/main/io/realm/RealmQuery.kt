// Stand-in for Realm's io.realm.RealmQuery (Realm's native library runs only on Android).
// Only findAll(), which is all the app asks of a query.
package io.realm

class RealmQuery<E : RealmObject> internal constructor(private val realm: Realm, private val clazz: Class<E>) {
    fun findAll(): RealmResults<E> = realm.findAll(clazz)
}
