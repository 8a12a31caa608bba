/*
 * Shows the signed-in user's profile screen: a top bar with a back arrow, the account email, the
 * shared profile content for that user's uid, and a sign-out button. The screen reads the current
 * user directly from FirebaseAuth and passes it, together with the injected UserProfileViewModel,
 * down to UserProfileContent. Going back and signing out are only forwarded to the caller's
 * callbacks.
 */
package el.colector.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.google.firebase.auth.FirebaseAuth
import el.colector.ui.community.UserProfileContent
import el.colector.ui.viewmodel.UserProfileViewModel

/** The signed-in user's profile: who is signed in, his picture, name, bio and posts, and signing out. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    onNavigateBack: () -> Unit,
    onSignOut: () -> Unit,
    viewModel: UserProfileViewModel = hiltViewModel()
) {
    // This is a plain read, not observed state, so a change of signed-in user shows only when the
    // screen recomposes for some other reason.
    val user = FirebaseAuth.getInstance().currentUser
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Mi Perfil") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver") }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier.fillMaxSize().padding(paddingValues).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // With no signed-in user, or a user without an email, the line reads "Correo: -".
            Text("Correo: ${user?.email ?: "-"}", style = MaterialTheme.typography.bodyLarge)
            // With no user the uid passed is an empty string. weight(1f) gives the content all the
            // height left between the email line and the button, which keeps the button pinned to
            // the bottom.
            UserProfileContent(user?.uid ?: "", viewModel, onPostClick = null, modifier = Modifier.weight(1f))
            // The button only invokes onSignOut; this screen makes no FirebaseAuth call of its
            // own.
            Button(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) { Text("Cerrar sesión") }
        }
    }
}
