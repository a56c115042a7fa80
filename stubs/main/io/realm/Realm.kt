// Stand-in for Realm's io.realm.Realm (Realm's native library runs only on Android).
// Keeps the objects of each RealmObject class by @PrimaryKey in insertion order (an update keeps the
// object's position) in one JSON file per class under <filesDir>/realm/, so they outlast a restart.
// Fields are read and written reflectively; objects handed out are copies, as Realm's unmanaged ones.
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * Unlike Realm, nothing here checks which thread uses an instance, and each getDefaultInstance
 * call gives a new one rather than a counted per-thread instance.
 */
class Realm private constructor(private val dir: File) : Closeable {

    /** The classes read or changed in the running transaction, by primary key; null outside one. */
    private var transactionTables: MutableMap<Class<*>, LinkedHashMap<Any, JSONObject>>? = null

    fun executeTransaction(transaction: (Realm) -> Unit) {
        synchronized(writeLock) {
            val tables = mutableMapOf<Class<*>, LinkedHashMap<Any, JSONObject>>()
            transactionTables = tables
            try {
                transaction(this)
                tables.forEach { (clazz, objects) -> write(clazz, objects) }
            } finally {
                // a failed transaction writes nothing
                transactionTables = null
            }
        }
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(this, clazz)

    fun insertOrUpdate(obj: RealmObject) {
        val table = writableTable(obj.javaClass)
        val json = JSONObject()
        var key: Any = Any() // objects without a primary key are only ever added
        fieldsOf(obj.javaClass).forEach { field ->
            val value = field.get(obj)
            json.put(field.name, value ?: JSONObject.NULL)
            if (field.isAnnotationPresent(PrimaryKey::class.java) && value != null) key = value
        }
        table[key] = json
    }

    override fun close() {}

    internal fun <E : RealmObject> findAll(clazz: Class<E>): RealmResults<E> {
        val table = transactionTables?.getOrPut(clazz) { read(clazz) } ?: read(clazz)
        val fields = fieldsOf(clazz)
        val objects = table.values.map { json ->
            clazz.getDeclaredConstructor().newInstance().also { obj ->
                fields.forEach { field -> if (json.has(field.name)) field.set(obj, fromJson(json.get(field.name), field.type)) }
            }
        }
        return RealmResults(this, clazz, table.keys.toList(), objects)
    }

    internal fun delete(clazz: Class<*>, keys: List<Any>): Boolean {
        val table = writableTable(clazz)
        return keys.map { table.remove(it) != null }.any { it }
    }

    private fun writableTable(clazz: Class<*>): LinkedHashMap<Any, JSONObject> {
        val tables = checkNotNull(transactionTables) {
            "Cannot modify managed objects outside of a write transaction."
        }
        return tables.getOrPut(clazz) { read(clazz) }
    }

    private fun fileOf(clazz: Class<*>) = File(dir, "${clazz.name}.json")

    private fun read(clazz: Class<*>): LinkedHashMap<Any, JSONObject> {
        val table = LinkedHashMap<Any, JSONObject>()
        val file = fileOf(clazz)
        if (!file.exists()) return table
        val keyField = fieldsOf(clazz).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
        val array = JSONArray(file.readText())
        for (i in 0 until array.length()) {
            val json = array.getJSONObject(i)
            val key = keyField?.let { fromJson(json.opt(it.name), it.type) } ?: Any()
            table[key] = json
        }
        return table
    }

    private fun write(clazz: Class<*>, table: LinkedHashMap<Any, JSONObject>) {
        dir.mkdirs()
        val file = fileOf(clazz)
        val temp = File(dir, "${file.name}.tmp")
        temp.writeText(JSONArray(table.values).toString())
        if (!temp.renameTo(file)) throw IllegalStateException("Cannot write $file")
    }

    companion object {
        private val writeLock = Any()
        private var directory: File? = null

        @JvmStatic
        fun init(context: Context) {
            directory = File(context.filesDir, "realm")
        }

        @JvmStatic
        fun getDefaultInstance(): Realm =
            Realm(checkNotNull(directory) { "Call Realm.init(context) before using Realm." })

        /** The stored fields: those declared in the class and its superclasses below RealmObject. */
        private fun fieldsOf(clazz: Class<*>): List<Field> =
            generateSequence(clazz) { it.superclass }.takeWhile { it != RealmObject::class.java && it != Any::class.java }
                .flatMap { it.declaredFields.asSequence() }
                .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
                .onEach { it.isAccessible = true }
                .toList()

        /**
         * Only numbers, strings and booleans come back typed here, unlike Realm, which also stores
         * dates, byte arrays, lists and linked objects.
         */
        private fun fromJson(value: Any?, type: Class<*>): Any? = when {
            value == null || value == JSONObject.NULL -> null
            type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
            type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> (value as Number).toLong()
            type == Short::class.javaPrimitiveType || type == Short::class.javaObjectType -> (value as Number).toShort()
            type == Byte::class.javaPrimitiveType || type == Byte::class.javaObjectType -> (value as Number).toByte()
            type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
            type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> (value as Number).toFloat()
            else -> value // String, Boolean
        }
    }
}
