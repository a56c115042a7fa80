package de.cydenor.bicult.persistence.interfaces

import io.realm.Realm

/**
 * This interface declares the write operations (save, update, delete) for Realm entities
 */
interface IRealm<T : IRealmConvertible<out R>, R : IModelConvertible<out T>> {
    fun save(entity: T)
    fun update(entity: T)
    fun delete(entity: T): T
    fun deleteAll()
}

/**
 *  Starts a new transaction for Realm. Ensures that the used instance of Realm is closed.
 */
inline fun <T : IRealmConvertible<out R>, R : IModelConvertible<out T>> IRealm<T, out R>.startTransaction(
  crossinline action: (realm: Realm) -> Unit
) =
  Realm.getDefaultInstance().use { realm ->
    realm.executeTransaction { action(realm) }
  }
