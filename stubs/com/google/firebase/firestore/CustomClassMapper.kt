// Stand-in for Cloud Firestore's class mapper: model objects to and from document maps by plain Java reflection.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.AnnotatedElement
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * Properties come from public getters (getX, isX), setters and public fields, named as beans are or by @PropertyName;
 * a getter's Kotlin backing field (x for getX, isX for isX) stands in for a missing setter. @Exclude leaves a property
 * out, @DocumentId gets the document id on read and is not written, a null @ServerTimestamp is written as the commit time.
 */
internal object CustomClassMapper {

    private class Property(var name: String) {
        var getter: Method? = null
        var setter: Method? = null
        var field: Field? = null
        var documentId = false
        var serverTimestamp = false

        fun mark(element: AnnotatedElement) {
            documentId = documentId || element.isAnnotationPresent(DocumentId::class.java)
            serverTimestamp = serverTimestamp || element.isAnnotationPresent(ServerTimestamp::class.java)
        }
    }

    private val classes = ConcurrentHashMap<Class<*>, List<Property>>()

    /** A value as the database stores it: Long, Double, Timestamp for Date, names for enums, maps for objects. */
    fun serialize(value: Any?): Any? = when (value) {
        // Short and Byte values are widened to Long here, whereas Firestore's own mapper rejects
        // them as unsupported number types.
        null, is String, is Boolean, is Long, is Double, is Timestamp, is GeoPoint, is FieldValue -> value
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        is Date -> Timestamp(value)
        is Enum<*> -> value.name
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap()) { (k, v) -> k as String to serialize(v) }
        is Collection<*> -> value.map(::serialize)
        else -> properties(value.javaClass)
            .filter { !it.documentId && (it.getter != null || it.field?.let { f -> Modifier.isPublic(f.modifiers) } == true) }
            .associateTo(LinkedHashMap()) { p ->
                val v = p.getter?.invoke(value) ?: p.field?.takeIf { p.getter == null }?.get(value)
                p.name to (serialize(v) ?: if (p.serverTimestamp) FieldValue.serverTimestamp() else null)
            }
    }

    /** A new [type] from its no-arg constructor, with each document field set on its property; unknown fields are ignored. */
    fun <T> toObject(data: Map<String, Any?>, type: Class<T>, documentId: String?): T {
        val instance = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        for (p in properties(type)) {
            val target = p.setter?.genericParameterTypes?.get(0) ?: p.field?.genericType ?: continue
            val value = when {
                p.documentId -> documentId ?: continue
                data.containsKey(p.name) -> deserialize(data[p.name], target)
                else -> continue
            }
            if (value == null && rawClass(target).isPrimitive) continue
            if (p.setter != null) p.setter!!.invoke(instance, value) else p.field!!.set(instance, value)
        }
        return instance
    }

    private fun deserialize(value: Any?, type: Type): Any? {
        if (value == null) return null
        val c = rawClass(type).let { if (it.isPrimitive) it.kotlin.javaObjectType else it }
        fun argument(i: Int): Type = (type as? ParameterizedType)?.actualTypeArguments?.get(i) ?: Any::class.java
        return when {
            c == Any::class.java -> value
            Collection::class.java.isAssignableFrom(c) -> (value as List<*>).map { deserialize(it, argument(0)) }
            Map::class.java.isAssignableFrom(c) -> (value as Map<*, *>).entries.associate { (k, v) -> k to deserialize(v, argument(1)) }
            c.isEnum -> c.enumConstants!!.firstOrNull { (it as Enum<*>).name == value }
                ?: throw IllegalArgumentException("Could not find enum value of ${c.name} for value \"$value\"")
            c == Date::class.java -> (value as Timestamp).toDate()
            // A stored Long outside the Int range is cut down by toInt() here, whereas Firestore's
            // own mapper throws rather than truncating it.
            c == Int::class.javaObjectType -> (value as Number).toInt()
            c == Long::class.javaObjectType -> (value as Number).toLong()
            c == Double::class.javaObjectType -> (value as Number).toDouble()
            c == Float::class.javaObjectType -> (value as Number).toFloat()
            value is Map<*, *> && !c.isInstance(value) -> @Suppress("UNCHECKED_CAST") toObject(value as Map<String, Any?>, c, null)
            else -> value
        }
    }

    private fun rawClass(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> rawClass(type.rawType)
        is WildcardType -> rawClass(type.upperBounds[0])
        else -> Any::class.java
    }

    /** "getVehicleType" and "setVehicleType" give "vehicleType", "isOnline" gives "online", "getURL" gives "url". */
    private fun beanName(methodName: String): String {
        val name = methodName.removePrefix(if (methodName.startsWith("is")) "is" else methodName.take(3))
        val upper = name.takeWhile { it.isUpperCase() }.length
        return name.take(upper).lowercase() + name.drop(upper)
    }

    /** The name Kotlin gives the field behind a getter: "getName" has "name", "isOnline" has "isOnline". */
    private fun backingFieldName(getterName: String) =
        if (getterName.startsWith("is")) getterName else getterName.drop(3).replaceFirstChar { it.lowercase() }

    private fun properties(type: Class<*>): List<Property> = classes.getOrPut(type) {
        val byName = LinkedHashMap<String, Property>()
        fun property(element: AnnotatedElement, beanName: String): Property {
            val name = element.getAnnotation(PropertyName::class.java)?.value ?: beanName
            return byName.getOrPut(name) { Property(name) }
        }
        for (m in type.methods) {
            if (Modifier.isStatic(m.modifiers) || m.declaringClass == Any::class.java || m.isSynthetic ||
                m.isAnnotationPresent(Exclude::class.java)) continue
            val n = m.name
            val boolean = m.returnType == Boolean::class.javaPrimitiveType || m.returnType == Boolean::class.javaObjectType
            if (m.parameterCount == 0 && m.returnType != Void.TYPE &&
                (n.length > 3 && n.startsWith("get") || n.length > 2 && n.startsWith("is") && boolean)
            ) {
                property(m, beanName(n)).apply { getter = m; mark(m) }
            } else if (m.parameterCount == 1 && n.length > 3 && n.startsWith("set")) {
                property(m, beanName(n)).apply { setter = m; mark(m) }
            }
        }
        var c: Class<*>? = type
        while (c != null && c != Any::class.java) {
            for (f in c.declaredFields) {
                if (Modifier.isStatic(f.modifiers) || f.isSynthetic || f.isAnnotationPresent(Exclude::class.java)) continue
                val named = f.getAnnotation(PropertyName::class.java)?.value
                var p = byName[named ?: f.name]
                    ?: byName.values.firstOrNull { it.getter?.let { g -> backingFieldName(g.name) == f.name } == true }
                if (p == null && Modifier.isPublic(f.modifiers) && !Modifier.isTransient(f.modifiers)) {
                    p = Property(named ?: f.name).also { byName[it.name] = it }
                }
                if (p == null || p.field != null) continue
                if (named != null && p.name != named) {
                    byName.remove(p.name)
                    p.name = named
                    byName[named] = p
                }
                f.isAccessible = true
                p.field = f
                p.mark(f)
            }
            c = c.superclass
        }
        byName.values.toList()
    }
}
