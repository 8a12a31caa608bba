/*
 * Keeps a live list of active incident reports for a map, with loading and error flags, exposed as
 * read-only StateFlows. On creation it launches a listener coroutine that collects the
 * repository's incidents flow, and a timer coroutine that every five minutes cancels that listener
 * and launches a fresh one. Both paths go through fetchAndProcessIncidents, which writes the list
 * on each emission and empties it on failure.
 */
package el.colector.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import el.colector.data.repository.IncidentRepository
import el.colector.model.IncidentReport
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@HiltViewModel
class MapIncidentsViewModel @Inject constructor(
    private val incidentRepository: IncidentRepository
) : ViewModel() {

    /**
     * Starts empty until the first emission, and keeps the previous list while a reload's new
     * listener waits for data.
     */
    private val _activeIncidents = MutableStateFlow<List<IncidentReport>>(emptyList())
    val activeIncidents: StateFlow<List<IncidentReport>> = _activeIncidents.asStateFlow()

    /**
     * Only the initial load raises this, so periodic reloads show no loading state.
     */
    private val _isLoadingIncidents = MutableStateFlow(false)
    val isLoadingIncidents: StateFlow<Boolean> = _isLoadingIncidents.asStateFlow()

    private val _incidentErrorMessage = MutableStateFlow<String?>(null)
    val incidentErrorMessage: StateFlow<String?> = _incidentErrorMessage.asStateFlow()

    /**
     * Held so a second timer is refused while one runs, and so onCleared can stop it.
     */
    private var periodicClientRefreshJob: Job? = null
    private var incidentsListenerJob: Job? = null // El listener vigente; cada recarga lo sustituye

    init {
        Log.d("MapIncidentsVM", "ViewModel init.")
        loadInitialIncidents()
        startPeriodicClientRefresh()
    }

    private fun startPeriodicClientRefresh() {
        // A finished or cancelled job reports isActive false, so the guard then allows a new
        // timer.
        if (periodicClientRefreshJob?.isActive == true) {
            Log.d("MapIncidentsVM", "[Client Refresh] El refresco periódico ya está activo.")
            return
        }
        periodicClientRefreshJob = viewModelScope.launch {
            Log.d("MapIncidentsVM", "[Client Refresh] Iniciando refresco periódico del cliente cada 1 minuto.")
            while (isActive) {
                // 5 * 60 * 1000L = 300000 ms, waited before each reload, so no reload happens at
                // startup.
                delay(5 * 60 * 1000L) // 5 minutos
                if (isActive) { // Ulterior comprobación por si se canceló durante el delay
                    Log.d("MapIncidentsVM", "[Client Refresh] Disparando recarga de incidentes para re-evaluación del cliente.")
                    triggerPeriodicIncidentsReload()
                } else {
                    Log.d("MapIncidentsVM", "[Client Refresh] Job cancelado durante el delay. Saliendo del bucle.")
                    break // Salir del bucle si la corutina fue cancelada
                }
            }
        }
        Log.d("MapIncidentsVM", "[Client Refresh] Corrutina de refresco periódico lanzada.")
    }

    private fun loadInitialIncidents() {
        incidentsListenerJob = viewModelScope.launch {
            Log.d("MapIncidentsVM", "[Initial Load] Iniciando carga inicial de incidentes...")
            _isLoadingIncidents.value = true
            _incidentErrorMessage.value = null
            // This returns only when the flow ends or fails, so the next line runs then; normally
            // the collector has already cleared the flag.
            fetchAndProcessIncidents("[Initial Load]")
            _isLoadingIncidents.value = false
            Log.d("MapIncidentsVM", "[Initial Load] Carga inicial de incidentes completada.")
        }
    }

    private fun triggerPeriodicIncidentsReload() {
        // Cancelling first leaves only one collector writing _activeIncidents; the new one's first
        // emission replaces the list.
        incidentsListenerJob?.cancel()
        incidentsListenerJob = viewModelScope.launch {
            Log.d("MapIncidentsVM", "[Periodic Reload] Iniciando recarga periódica de incidentes...")
            _incidentErrorMessage.value = null
            fetchAndProcessIncidents("[Periodic Reload]")
            Log.d("MapIncidentsVM", "[Periodic Reload] Recarga periódica de incidentes completada.")
        }
    }

    /**
     * Suspends while the listener lives (until its job is cancelled or the flow fails); the first
     * emission clears the loading flag.
     */
    private suspend fun fetchAndProcessIncidents(logContext: String) {
        // Repository exceptions stop here instead of escaping the launching coroutine; the flow
        // then completes, and nothing is collected until the next periodic reload.
        incidentRepository.getActiveIncidentsFlow()
            .catch { e ->
                Log.e("MapIncidentsVM", "$logContext Error en Flow de incidentes activos", e)
                _incidentErrorMessage.value = "$logContext Error: ${e.localizedMessage}"
                // On failure the map is emptied rather than showing stale data beside the error.
                _activeIncidents.value = emptyList()
            }
            .collect { incidents ->
                Log.d("MapIncidentsVM", "$logContext Incidentes recibidos del Flow: ${incidents.size}")
                _activeIncidents.value = incidents
                _isLoadingIncidents.value = false // El Flow no termina: la primera emisión cierra la carga
                Log.d("MapIncidentsVM", "$logContext _activeIncidents (StateFlow) actualizado. Nueva cuenta: ${_activeIncidents.value.size}")
            }
    }

    fun clearIncidentErrorMessage() {
        _incidentErrorMessage.value = null
    }

    override fun onCleared() {
        super.onCleared()
        Log.d("MapIncidentsVM", "ViewModel onCleared. Cancelando refresco periódico del cliente.")
        // The listener is not cancelled by hand; it stops when viewModelScope is cancelled as the
        // ViewModel is cleared.
        periodicClientRefreshJob?.cancel()
        periodicClientRefreshJob = null
        Log.d("MapIncidentsVM", "Refresco periódico del cliente cancelado.")
    }
}
