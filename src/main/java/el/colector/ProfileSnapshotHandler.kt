package el.colector

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.DocumentSnapshot

/**
 * Handler para la carga inicial de datos del perfil del Master.
 */
class ProfileSnapshotHandler(
    private val firstNameState: MutableState<String>,
    private val lastNameState: MutableState<String>,
    private val phoneNumberState: MutableState<String>,
    private val cityState: MutableState<String>,
    private val isLoadingState: MutableState<Boolean>
) : (DocumentSnapshot) -> Unit {

    override fun invoke(document: DocumentSnapshot) {
        // A missing document leaves the current field values untouched; only the loading flag
        // changes below.
        if (document.exists()) {
            // A missing or null field becomes an empty string, so these states never hold null.
            firstNameState.value = document.getString("firstName") ?: ""
            lastNameState.value = document.getString("lastName") ?: ""
            phoneNumberState.value = document.getString("phoneNumber") ?: ""
            cityState.value = document.getString("city") ?: ""
        }
        // Carga terminada independientemente de si existe el documento o no
        isLoadingState.value = false
    }
}
