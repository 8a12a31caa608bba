/*
 * Shows a user's profile and posts in two parts: a screen with a top bar, and a content composable
 * that other screens can embed with their own modifier. The content starts a load for userId, then
 * only draws what UserProfileViewModel exposes in uiState. Posts reuse PostItem from the community
 * screen. The caller's optional onPostClick decides whether posts can be opened.
 */
package el.colector.ui.community

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import el.colector.ui.viewmodel.UserProfileViewModel

/** El perfil de un usuario (autor de una publicación o resultado de la búsqueda) con sus publicaciones. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserProfileScreen(
    userId: String,
    viewModel: UserProfileViewModel,
    onNavigateBack: () -> Unit,
    onPostClick: (String) -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Perfil") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver") }
                }
            )
        }
    ) { padding ->
        UserProfileContent(userId, viewModel, onPostClick, Modifier.fillMaxSize().padding(padding))
    }
}

/** Foto, nombre, biografía y publicaciones de [userId]; sin [onPostClick] las publicaciones no se abren. */
@Composable
fun UserProfileContent(
    userId: String,
    viewModel: UserProfileViewModel,
    onPostClick: ((String) -> Unit)?,
    modifier: Modifier = Modifier
) {
    val uiState by viewModel.uiState.collectAsState()
    // Keyed on userId, the load runs when the content first appears and again when a different
    // user is passed, but not on every recomposition.
    LaunchedEffect(userId) { viewModel.loadUserProfile(userId) }
    LazyColumn(modifier = modifier) {
        item {
            Column(modifier = Modifier.padding(16.dp)) {
                // Loading, error and profile are checked independently, so more than one of them
                // can show at the same time.
                if (uiState.isLoading) CircularProgressIndicator()
                uiState.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Coil uses the placeholder drawable as the fallback when profileImageUrl is null.
                uiState.userProfile?.let { profile ->
                    Image(
                        painter = rememberAsyncImagePainter(
                            model = profile.profileImageUrl,
                            fallback = painterResource(id = el.colector.R.drawable.ic_profile_placeholder)
                        ),
                        contentDescription = "Foto de perfil",
                        modifier = Modifier.size(96.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                    // A profile without a name uses its email as the title.
                    Text(profile.name ?: profile.email, style = MaterialTheme.typography.titleLarge)
                    profile.bio?.let { Text(it) }
                }
            }
        }
        // Keying by post id keeps item state tied to each post across updates; ids must be unique,
        // or LazyColumn throws. A null onPostClick gives PostItem a null onClick, which leaves the
        // posts non-clickable.
        items(uiState.userPosts, key = { it.id }) { post -> PostItem(post = post, onClick = onPostClick?.let { { it(post.id) } }) }
    }
}
