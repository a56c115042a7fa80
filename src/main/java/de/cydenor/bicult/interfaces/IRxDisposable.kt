package de.cydenor.bicult.interfaces

import io.reactivex.disposables.CompositeDisposable

/**
 * dispose() acts on the container each implementer holds in its disposables property.
 */
interface IRxDisposable {
  val disposables: CompositeDisposable

  fun dispose() = disposables.dispose()
}
