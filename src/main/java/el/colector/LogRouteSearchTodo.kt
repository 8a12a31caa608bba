/*
 * Only writes a debug log line; it performs no route search.
 */
package el.colector

import android.util.Log

internal suspend fun MainViewModel.logRouteSearchTodo() {
    Log.d("MainViewModel", "TODO: Implementar búsqueda de rutas O-D TP")
}
