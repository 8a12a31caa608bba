/*
 * Builds the community screen as one lazy list: a user search field and its results, a form for a
 * new post, an optional error line, the posts, and a footer that asks for the next page. State
 * goes one way: this screen collects the view model's uiState and searchQuery flows, and user
 * actions go back as calls on CommunityViewModel. Navigation goes out through the caller's
 * callbacks. The post form and the profile dialog keep their own form state and pass it to the
 * view model only when the user confirms. PostItem is internal, so other screens in the package
 * can draw posts the same way.
 */
package el.colector.ui.community

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import el.colector.model.Post
import el.colector.ui.viewmodel.CommunityViewModel

/**
 * La comunidad (ruta "community_feature_route"): búsqueda de usuarios, nueva publicación con texto
 * e imagen opcional, y el muro por páginas. Desde la barra se edita el perfil propio.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommunityScreen(
    viewModel: CommunityViewModel,
    onNavigateBack: () -> Unit,
    onPostClick: (String) -> Unit,
    onUserClick: (String) -> Unit
) {
    // The query is read from its own flow, so the text field shows exactly what the view model
    // holds, while the search results are read from uiState.
    val uiState by viewModel.uiState.collectAsState()
    val searchQuery by viewModel.searchQuery.collectAsState()
    // Plain remember, not rememberSaveable, so an open profile dialog is lost on a configuration
    // change such as rotation.
    var showEditProfile by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Comunidad") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver") }
                },
                actions = {
                    IconButton(onClick = { showEditProfile = true }) { Icon(Icons.Default.Edit, "Editar perfil") }
                }
            )
        }
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            item {
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = viewModel::onSearchQueryChanged,
                    label = { Text("Buscar usuarios") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(16.dp)
                )
            }
            // Search results sit above the post form. A user without a name is listed by email,
            // and a tap passes the uid to the caller.
            items(uiState.searchResults) { user ->
                Text(
                    text = user.name ?: user.email,
                    modifier = Modifier.fillMaxWidth().clickable { onUserClick(user.uid) }.padding(16.dp, 8.dp)
                )
            }
            item {
                // The third argument is NewPostCard's reset callback. The typed text and picked
                // image stay in place until the view model calls it.
                NewPostCard(isSubmitting = uiState.isSubmitting) { text, imageUri, onPosted ->
                    viewModel.createPost(text, imageUri, onPosted)
                }
            }
            // The error item is added only when a message exists, so it takes no space otherwise.
            uiState.errorMessage?.let { message ->
                item { Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
            }
            items(uiState.communityPosts) { post ->
                PostItem(post = post, onClick = { onPostClick(post.id) })
            }
            // The footer exists while the first page loads or while more pages remain. When
            // neither holds, the footer disappears and no further page is requested.
            if (uiState.isLoadingInitial || uiState.canLoadMore) {
                item {
                    // Al llegar al final del muro se pide la página siguiente.
                    if (!uiState.isLoadingInitial) {
                        // LazyColumn composes this item only when the footer comes near view, so
                        // the effect works as an end-of-list trigger. Keying it on the post count
                        // makes it fire again after a page arrives: for example, 20 posts becoming
                        // 40 with the footer still composed asks for the next page. If a load adds
                        // nothing, the key stays the same and no repeat request is made while the
                        // footer stays composed.
                        LaunchedEffect(uiState.communityPosts.size) { viewModel.loadMoreCommunityPosts() }
                    }
                    CircularProgressIndicator(modifier = Modifier.padding(16.dp))
                }
            }
        }
    }
    // The dialog sits outside the Scaffold, so it covers the whole screen. It is created fresh
    // each time it opens, which reseeds its fields from the current profile.
    if (showEditProfile) {
        EditProfileDialog(viewModel = viewModel, onDismiss = { showEditProfile = false })
    }
}

/**
 * The draft text and picked image are kept here. onPublish gets both, plus a callback that empties
 * them.
 */
@Composable
private fun NewPostCard(isSubmitting: Boolean, onPublish: (String, Uri?, () -> Unit) -> Unit) {
    var text by remember { mutableStateOf("") }
    var imageUri by remember { mutableStateOf<Uri?>(null) }
    // GetContent returns null when the user cancels the picker, which clears any image picked
    // earlier.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { imageUri = it }
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            label = { Text("¿Qué quieres compartir?") },
            modifier = Modifier.fillMaxWidth()
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { pickImage.launch("image/*") }) { Icon(Icons.Default.Image, "Añadir imagen") }
            // The weighted label fills the gap, keeping the publish button at the end of the row.
            // The empty string keeps that space when no image is picked.
            Text(if (imageUri != null) "Imagen seleccionada" else "", modifier = Modifier.weight(1f))
            // Only isSubmitting disables the button, so empty text is still passed to onPublish.
            Button(
                onClick = { onPublish(text, imageUri) { text = ""; imageUri = null } },
                enabled = !isSubmitting
            ) { Text("Publicar") }
        }
    }
}

/**
 * Draws one post. With a null onClick no clickable modifier is added, so the post shows no ripple
 * and ignores taps.
 */
@Composable
internal fun PostItem(post: Post, onClick: (() -> Unit)?) {
    val clickable = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    // The clickable modifier comes before the padding, so taps on the padded area also count.
    Column(modifier = Modifier.fillMaxWidth().then(clickable).padding(16.dp)) {
        Text(post.authorName, fontWeight = FontWeight.Bold)
        if (post.isPromoted) Text("Promocionado", color = MaterialTheme.colorScheme.primary)
        post.text?.let { Text(it) }
        // Both null and empty URLs skip the image, so no square space is reserved for it.
        if (!post.imageUrl.isNullOrEmpty()) {
            Image(
                painter = rememberAsyncImagePainter(model = post.imageUrl),
                contentDescription = "Imagen de la publicación",
                modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                contentScale = ContentScale.Crop
            )
        }
        // Sums the counts of every reaction type: counts of 3 and 2 show as "5 reacciones", and an
        // empty map shows 0.
        Text("${post.reactions.values.sum()} reacciones", style = MaterialTheme.typography.bodySmall)
    }
    HorizontalDivider()
}

/**
 * Edits the name, the bio and an optional new photo, then sends all three to updateUserProfile.
 */
@Composable
private fun EditProfileDialog(viewModel: CommunityViewModel, onDismiss: () -> Unit) {
    val profile by viewModel.userProfileState.collectAsState()
    val isUpdating by viewModel.isUpdatingProfile.collectAsState()
    // The field is seeded once from the profile when the dialog opens, so later profile emissions
    // do not overwrite what the user types. A missing name or bio starts as an empty field.
    var name by remember { mutableStateOf(profile.name ?: "") }
    var bio by remember { mutableStateOf(profile.bio ?: "") }
    // Stays null unless a new photo is picked while the dialog is open, and is passed as null on
    // save in that case.
    var imageUri by remember { mutableStateOf<Uri?>(null) }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { imageUri = it }
    // Save passes onDismiss as the completion callback, so the dialog closes only when the view
    // model calls it. The save button is disabled while isUpdatingProfile is true.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Editar perfil") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Nombre") })
                OutlinedTextField(value = bio, onValueChange = { bio = it }, label = { Text("Biografía") })
                TextButton(onClick = { pickImage.launch("image/*") }) {
                    Text(if (imageUri != null) "Foto seleccionada" else "Cambiar foto")
                }
            }
        },
        confirmButton = {
            Button(onClick = { viewModel.updateUserProfile(name, bio, imageUri, onDismiss) }, enabled = !isUpdating) {
                Text("Guardar")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}
