// Stand-in for Cloud Firestore's mapping annotations (PropertyName, DocumentId, ServerTimestamp, Exclude, IgnoreExtraProperties).
package com.google.firebase.firestore

import kotlin.annotation.AnnotationTarget.FIELD
import kotlin.annotation.AnnotationTarget.FUNCTION
import kotlin.annotation.AnnotationTarget.PROPERTY_GETTER
import kotlin.annotation.AnnotationTarget.PROPERTY_SETTER

/** The document field name of a property (on its getter, setter or field). */
@Retention(AnnotationRetention.RUNTIME)
@Target(FIELD, FUNCTION, PROPERTY_GETTER, PROPERTY_SETTER)
annotation class PropertyName(val value: String)

/** Leaves the property out of the mapping. */
@Retention(AnnotationRetention.RUNTIME)
@Target(FIELD, FUNCTION, PROPERTY_GETTER, PROPERTY_SETTER)
annotation class Exclude

/** Filled with the document id when read; never written. */
@Retention(AnnotationRetention.RUNTIME)
@Target(FIELD, FUNCTION, PROPERTY_GETTER, PROPERTY_SETTER)
annotation class DocumentId

/** Written as the commit time when null. */
@Retention(AnnotationRetention.RUNTIME)
@Target(FIELD, FUNCTION, PROPERTY_GETTER, PROPERTY_SETTER)
annotation class ServerTimestamp

/** Document fields without a property are ignored (as they are for every class here). */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class IgnoreExtraProperties
