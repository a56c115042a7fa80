/*
 * Contract for stored records that can turn themselves back into app models.
 */
package de.cydenor.bicult.persistence.interfaces

interface IModelConvertible<T> {
    fun toModel(): T
}
