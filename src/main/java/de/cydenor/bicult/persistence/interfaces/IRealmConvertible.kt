/*
 * Contract for app models that produce their matching stored Realm record.
 */
package de.cydenor.bicult.persistence.interfaces

interface IRealmConvertible<T> {
  fun toRealmEntity(): T
}
