/*
 * Maps each upstream MainMapUiState to its currentUser, giving a nullable profile flow that
 * resubscribes upstream for every collector.
 */
package el.colector

import el.colector.model.UserProfile
import el.colector.ui.main.MainMapUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Flow que emite el perfil del usuario
val Flow<MainMapUiState>.userProfile: Flow<UserProfile?>
    get() = object : Flow<UserProfile?> {
        override suspend fun collect(collector: FlowCollector<UserProfile?>) {
            // Names the receiver flow, since `this` here is the anonymous object.
            val upstream = this@userProfile
            upstream.collect { userState ->
                collector.emit(userState.currentUser)
            }
        }
    }
