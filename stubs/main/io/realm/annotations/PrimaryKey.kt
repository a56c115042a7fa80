// Stand-in for Realm's io.realm.annotations.PrimaryKey (Realm's native library runs only on Android).
// Marks the field whose value identifies a stored object; the stand-in Realm keys objects by it.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
