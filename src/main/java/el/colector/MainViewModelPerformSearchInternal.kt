/*
 * Runs a place search through the Android Geocoder for one of two targets in the view model's UI
 * state: the general search or the destination search, chosen by the flag. Queries shorter than
 * two characters only clear that target's results. Otherwise the target is marked as loading,
 * addresses are looked up on the IO dispatcher, each Address becomes a PlaceDetail, and the list
 * is written back with loading turned off. Failures become user-facing messages in the shared
 * generalErrorMessage, while coroutine cancellation propagates unchanged.
 */
package el.colector

import android.util.Log
import com.google.android.gms.maps.model.LatLng
import el.colector.ui.main.PlaceDetail
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.performSearchInternal(query: String, isDestinationSearch: Boolean = false) {
        // A query such as "a" or "   " stops here. The raw query is still stored so the field
        // echoes the input, and stale results, the loading flag and any error are reset.
        if (query.isBlank() || query.length < 2) {
            if (isDestinationSearch) {
                _uiState.update { it.copy(destinationSearchQuery = query, destinationSearchResults = emptyList(), isLoadingDestinationResults = false, generalErrorMessage = null) }
            } else {
                _uiState.update { it.copy(currentSearchQuery = query, searchResults = emptyList(), isLoadingSearchResults = false, generalErrorMessage = null) }
            }
            Log.d("MainViewModel", "performSearchInternal: Query '$query' demasiado corta o vacía, no se realiza la búsqueda (isDestinationSearch: $isDestinationSearch).")
            return
        }

        // The loading flag is raised before the blocking lookup so the UI can show progress.
        // Earlier results are not cleared here and stay until the new list replaces them.
        if (isDestinationSearch) {
            // Para búsqueda de destino (autocompletado), actualizar _uiState.destinationSearchQuery
            _uiState.update { it.copy(destinationSearchQuery = query, isLoadingDestinationResults = true, generalErrorMessage = null) }
        } else {
            // Actualiza _uiState.currentSearchQuery, isLoadingSearchResults=true, y limpia el error.
            _uiState.update {
                it.copy(
                    currentSearchQuery = query,
                    isLoadingSearchResults = true,
                    generalErrorMessage = null
                )
            }
        }
        Log.d("MainViewModel", "performSearchInternal: Iniciando búsqueda con geocoder para '$query' (isDestinationSearch: $isDestinationSearch)")

        try {
            // The synchronous getFromLocationName blocks, so it runs on Dispatchers.IO.
            // Destination searches ask for at most 10 matches and general searches for at most 5.
            // The call may return null, which the mapping below treats as an empty list.
            val addresses = withContext(Dispatchers.IO) {
                @Suppress("DEPRECATION")
                if (isDestinationSearch) {
                    geocoder.getFromLocationName(query, 10) // Lista de Address
                } else { // Búsqueda general/predicciones
                    geocoder.getFromLocationName(query, 5) // Lista de Address
                }
            }

            val placeDetailsList = addresses?.map { address ->
                val latLng = LatLng(address.latitude, address.longitude)
                // Fallback chain for the title: feature name, then street, then first address
                // line, then a fixed placeholder.
                val mainText = address.featureName ?: address.thoroughfare ?: address.getAddressLine(0) ?: "Ubicación desconocida"
                val secondaryTextParts = mutableListOf<String?>()
                // The street goes into the subtitle only when it was not already used as the
                // title. For example, featureName "Plaza Central", thoroughfare "Calle Sol",
                // locality "Town", adminArea "Region" and a null subLocality give "Calle Sol,
                // Town, Region".
                if (mainText != address.thoroughfare && address.thoroughfare != null) {
                    secondaryTextParts.add(address.thoroughfare)
                }
                secondaryTextParts.add(address.subLocality)
                secondaryTextParts.add(address.locality)
                secondaryTextParts.add(address.adminArea)
                var secondaryText = secondaryTextParts.filterNotNull().filter { it.isNotBlank() }.joinToString(", ")
                // A new random id is generated on every call, so the same place gets a different
                // id each time it is searched.
                val placeId = UUID.randomUUID().toString()

                // When the subtitle ended up empty or identical to the title, the first address
                // line is used instead, but only if it differs from the title and is not blank.
                // Otherwise the subtitle is left empty.
                if (secondaryText.isEmpty() || secondaryText == mainText) {
                    val firstAddressLine = address.getAddressLine(0)
                    secondaryText = if (mainText != firstAddressLine && firstAddressLine != null && !firstAddressLine.isBlank()) {
                        firstAddressLine
                    } else { "" }
                }
                PlaceDetail(placeId, null, mainText, secondaryText, latLng)
            } ?: emptyList()

            // The "not found" message is set only when the geocoder returned a non-null empty
            // list. A null return yields empty results with no error message.
            if (isDestinationSearch) {
                _uiState.update {
                    it.copy(
                        destinationSearchResults = placeDetailsList,
                        isLoadingDestinationResults = false,
                        generalErrorMessage = if (placeDetailsList.isEmpty() && addresses != null) "No se encontraron destinos para '$query'." else null
                    )
                }
            } else {
                // Actualiza _uiState.searchResults, isLoadingSearchResults=false, y limpia el error si la búsqueda fue un éxito.
                _uiState.update { it.copy(
                    searchResults = placeDetailsList,
                    isLoadingSearchResults = false,
                    generalErrorMessage = if (placeDetailsList.isEmpty() && addresses != null) "No se encontraron resultados para '$query'." else null
                )}
            }

            // Nothing is logged when the geocoder returned null.
            if (placeDetailsList.isNotEmpty()) {
                Log.i("MainViewModel", "performSearchInternal: Búsqueda para '$query' completada. Resultados: ${placeDetailsList.size} (isDestinationSearch: $isDestinationSearch)")
            } else if (addresses != null) { // Si addresses no es null pero la lista resultante es vacía
                Log.i("MainViewModel", "performSearchInternal: Búsqueda para '$query' completada. No se encontraron resultados. (isDestinationSearch: $isDestinationSearch)")
            }


        } catch (e: IOException) {
            // Network or service failures of the geocoder land here. Only this target's results
            // are emptied and its loading flag is cleared.
            Log.e("MainViewModel", "performSearchInternal: Error de Geocodificación (IO) para '$query' (isDestinationSearch: $isDestinationSearch)", e)
            if (isDestinationSearch) {
                _uiState.update { it.copy(destinationSearchResults = emptyList(), isLoadingDestinationResults = false, generalErrorMessage = "No se pudo conectar para buscar destinos. Revisa tu conexión.") }
            } else {
                // En error: isLoadingSearchResults=false, error establecido
                _uiState.update { it.copy(searchResults = emptyList(), isLoadingSearchResults = false, generalErrorMessage = "No se pudo conectar para buscar. Revisa tu conexión.") }
            }
        } catch (e: IllegalArgumentException) { // Puede ocurrir si 'query' es inválida para Geocoder de ciertas formas
            Log.e("MainViewModel", "performSearchInternal: Error de Geocodificación (Argumento Inválido) para '$query' (isDestinationSearch: $isDestinationSearch)", e)
            if (isDestinationSearch) {
                _uiState.update { it.copy(destinationSearchResults = emptyList(), isLoadingDestinationResults = false, generalErrorMessage = "Los términos de búsqueda de destino no son válidos.") }
            } else {
                // En error: isLoadingSearchResults=false, error establecido
                _uiState.update { it.copy(searchResults = emptyList(), isLoadingSearchResults = false, generalErrorMessage = "Los términos de búsqueda no son válidos.") }
            }
        } catch (e: CancellationException) {
            // This catch must stay ahead of the generic Exception handler. Without it, a cancelled
            // search would be reported as an unexpected error instead of stopping the coroutine.
            throw e
        } catch (e: Exception) {
            // Any other failure also empties the target's results and clears its loading flag, so
            // the UI is never left spinning.
            Log.e("MainViewModel", "performSearchInternal: Excepción inesperada para '$query' (isDestinationSearch: $isDestinationSearch)", e)
            if (isDestinationSearch) {
                _uiState.update { it.copy(destinationSearchResults = emptyList(), isLoadingDestinationResults = false, generalErrorMessage = "Ocurrió un error inesperado al buscar destinos.") }
            } else {
                // En excepción: isLoadingSearchResults=false, error establecido
                _uiState.update { it.copy(searchResults = emptyList(), isLoadingSearchResults = false, generalErrorMessage = "Ocurrió un error inesperado al buscar.") }
            }
        }
}
