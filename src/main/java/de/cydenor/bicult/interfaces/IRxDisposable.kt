package de.cydenor.bicult.interfaces

import io.reactivex.disposables.CompositeDisposable

/**
 * dispose() acts on the container each implementer holds in its disposables property.
 */
interface IRxDisposable {
  val disposables: CompositeDisposable

  fun dispose() = disposables.dispose()
}

/**
 * Disposes each element in list order; an empty list does nothing.
 */
fun List<IRxDisposable>.dispose() {
  this.forEach { it.dispose() }
}
