// Stand-in for Realm's io.realm.RealmObject (Realm's native library runs only on Android).
// Base class of stored classes: the stand-in Realm stores the fields declared below it
// (a no-argument constructor is needed to read them back).
package io.realm

abstract class RealmObject
