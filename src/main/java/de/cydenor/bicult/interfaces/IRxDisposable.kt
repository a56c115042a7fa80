package de.cydenor.bicult.interfaces

import io.reactivex.disposables.CompositeDisposable

/**
 * dispose() acts on whatever the disposables property returns at the moment it is called.
 */
interface IRxDisposable {
  val disposables: CompositeDisposable
    get() = CompositeDisposable()

  fun dispose() = disposables.dispose()
}
