/*
 * Declares an empty class with no members or constructor parameters.
 */
package el.colector.data.repository.firebase

class FirebaseUserRepository
