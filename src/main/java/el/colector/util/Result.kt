package el.colector.util

// Esta es una clase fundamental para gestionar el éxito o fracaso de las operaciones asíncronas
sealed class Result<out T> {
    // Representa una operación exitosa
    data class Success<out T>(val data: T) : Result<T>()
    // Representa una operación fallida con una excepción
    data class Error(val exception: Exception) : Result<Nothing>()
    // Representa una operación en curso
    object Loading : Result<Nothing>()

    // Helper functions para una fácil creación
    companion object {
        fun <T> success(data: T): Result<T> = Success(data)
        /**
         * Returns Result<Nothing>, which the out variance makes assignable to any Result<T>.
         */
        fun failure(exception: Exception): Result<Nothing> = Error(exception)
    }
}
