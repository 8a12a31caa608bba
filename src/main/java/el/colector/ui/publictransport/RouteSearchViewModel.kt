/*
 * Holds the state of a route search screen: the typed text, the mapped route list, a loading flag
 * and an error message, each exposed read-only and also merged into uiState. Text set through
 * onSearchTextChanged reaches an init collector that debounces it by 300 ms and drops repeats,
 * then either calls performSearch or clears results for short queries. performSearch cancels the
 * previous searchJob, asks the repository for all routes or matching routes, and maps each result
 * into RouteInfo. A blank search runs at construction, so the full list loads before any typing.
 */
package el.colector.ui.publictransport

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import el.colector.data.repository.PublicTransportRepository
import el.colector.model.RouteInfo
import el.colector.util.Result
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

private const val TAG_VIEWMODEL = "RouteSearchVM"

@HiltViewModel
open class RouteSearchViewModel @Inject constructor(
    private val publicTransportRepository: PublicTransportRepository
) : ViewModel() {

    private val _searchText = MutableStateFlow("")
    open val searchText: StateFlow<String> = _searchText.asStateFlow()

    private val _searchResults = MutableStateFlow<List<RouteInfo>>(emptyList())
    open val searchResults: StateFlow<List<RouteInfo>> = _searchResults.asStateFlow() // Resultados mostrados en la lista

    private val _isLoading = MutableStateFlow(false)
    open val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    /**
     * The coroutine of the latest search; performSearch replaces it and the short-query branch
     * cancels it.
     */
    private var searchJob: Job? = null
    open val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /** The four flows above as one state; built from the backing flows, which subclasses don't replace. */
    val uiState: StateFlow<RouteSearchUiState> = combine(_searchText, _searchResults, _isLoading, _errorMessage) { text, results, loading, error ->
        RouteSearchUiState(text, results, loading, error)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, RouteSearchUiState())

    /**
     * The collector is launched before the initial load; because _searchText starts at "", it also
     * receives "" about 300 ms later and calls performSearch("") again, which cancels the first
     * load if that has not finished.
     */
    init {
        Log.i(TAG_VIEWMODEL, ">>>>>>>>>> RouteSearchViewModel INICIALIZADO (init block) <<<<<<<<<<")
        viewModelScope.launch {
            Log.d(TAG_VIEWMODEL, "ViewModel init: Corrutina de _searchText.collect iniciada.")
            _searchText
                .debounce(300L)
                .distinctUntilChanged()
                .collect { query ->
                    Log.d(TAG_VIEWMODEL, "ViewModel init: _searchText COLECTADO, query: '$query'")
                    // Worked cases: "abc" searches by name, "ab" clears the list, and "   " is
                    // blank, so it reloads all routes; " ab" has length 3 and is not blank, so it
                    // is searched as typed.
                    if (query.length > 2 || query.isBlank()) { // Buscar si tiene más de 2 chars o está en blanco (para recargar)
                        performSearch(query)
                    } else if (query.isNotBlank()) {
                        // Query muy corta: limpiar resultados
                        Log.d(TAG_VIEWMODEL, "ViewModel init: Query '$query' muy corto, limpiando resultados.")
                        searchJob?.cancel() // a longer query's search still running would refill them
                        _searchResults.value = emptyList()
                        _isLoading.value = false
                        _errorMessage.value = null // Limpiar error si el query se acorta
                    }
                }
        }
        Log.i(TAG_VIEWMODEL, "ViewModel init: Llamando a performSearch(\"\") para carga inicial.")
        performSearch("") // Cargar todas las rutas inicialmente al ViewModel
    }

    /**
     * Only stores the text; typing "a", "ab", "abc" within 300 ms leads to a single search for
     * "abc" through the collector.
     */
    open fun onSearchTextChanged(text: String) {
        Log.d(TAG_VIEWMODEL, "onSearchTextChanged: nuevo texto '$text'")
        _searchText.value = text
    }

    open fun clearErrorMessage() {
        Log.d(TAG_VIEWMODEL, "clearErrorMessage llamado.")
        _errorMessage.value = null
    }

    /**
     * Can also be called directly, which skips the debounce and the length check.
     */
    open fun performSearch(query: String) {
        Log.i(TAG_VIEWMODEL, ">>>>>>>>>> performSearch INVOCADO con query: '$query' <<<<<<<<<<")
        // Loading is set and the old error cleared synchronously, before the coroutine starts, so
        // the screen shows loading at once.
        _isLoading.value = true
        _errorMessage.value = null

        // Each call cancels the search still running, so only the latest query sets the results
        // and clears loading.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            Log.d(TAG_VIEWMODEL, "performSearch coroutine: Iniciada para obtener datos del repositorio.")

            val result = if (query.isBlank()) {
                Log.d(TAG_VIEWMODEL, "performSearch coroutine: Query en blanco, llamando a getAllPublicRoutes()")
                publicTransportRepository.getAllPublicRoutes()
            } else {
                Log.d(TAG_VIEWMODEL, "performSearch coroutine: Query NO en blanco ('$query'), llamando a getPublicRoutes()")
                publicTransportRepository.getPublicRoutes(query)
            }
            Log.d(TAG_VIEWMODEL, "performSearch coroutine: Resultado recibido del repositorio: $result")
            ensureActive() // A search replaced meanwhile (its error included) leaves the state to the newer one.
            // Loading is cleared before the result is inspected; if the result is neither Success
            // nor Error, the previous list and no error remain.
            _isLoading.value = false

            if (result is Result.Success) {
                val dtoList = result.data
                Log.i(TAG_VIEWMODEL, "performSearch coroutine: ÉXITO. DTOs recibidos: ${dtoList.size}")
                if (dtoList.isEmpty()) {
                    Log.w(TAG_VIEWMODEL, "performSearch coroutine: Repositorio devolvió lista VACÍA de DTOs para query '$query'.")
                }
                val mappedResults = dtoList.map { dto ->
                    Log.d(TAG_VIEWMODEL, "performSearch coroutine: Mapeando DTO id='${dto.id}', name='${dto.name}' a RouteInfo.")
                    // Null fields get defaults: a null code becomes "" and a null rif becomes
                    // "N/A".
                    RouteInfo(
                        id = dto.id,
                        name = dto.name,
                        code = dto.code ?: "",
                        masterRif = dto.rif ?: "N/A"
                    )
                }
                _searchResults.value = mappedResults
                Log.i(TAG_VIEWMODEL, "performSearch coroutine: Mapeo a RouteInfo completado. Resultados: ${mappedResults.size}")
                // An empty list for a blank query shows no message; only a named query that finds
                // nothing sets one.
                if (mappedResults.isEmpty() && query.isNotBlank()) {
                    _errorMessage.value = "No se encontraron rutas para \"$query\"."
                }

            } else if (result is Result.Error) {
                Log.e(TAG_VIEWMODEL, "performSearch coroutine: ERROR al buscar rutas. Mensaje: ${result.exception?.message}", result.exception)
                // Falls back to a fixed text when the exception or its message is null.
                _errorMessage.value = result.exception?.message ?: "Error desconocido al cargar rutas."
                // The list is emptied so old results are not shown next to the error.
                _searchResults.value = emptyList()
            }
        }
    }
}
