package de.cydenor.bicult.persistence.interfaces

/**
 * This interface declares the write operations (save, update, delete) for Realm entities
 */
interface IRealm<T : IRealmConvertible<out R>, R : IModelConvertible<out T>> {
    fun save(entity: T)
    fun update(entity: T)
    fun delete(entity: T): T
    fun deleteAll()
}
