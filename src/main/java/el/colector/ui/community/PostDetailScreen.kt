/*
 * Shows one community post: an author header, optional text, an optional square-cropped image,
 * reaction chips and, for the author only, delete and promote actions. PostDetailScreen reads
 * CommunityViewModel's uiState and asks it to load the post once per postId. Reaction taps go to
 * toggleReaction. Deleting reloads the feed and then navigates back. Promotion uses a two-step
 * dialog (code, then city) whose confirmation calls promotePostWithCode. The dialog's visibility
 * is local to the screen and is cleared by the view model's callback or by dismissing the dialog.
 */
package el.colector.ui.community

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FrontHand
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.WavingHand
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import el.colector.model.Post
import el.colector.model.ReactionType
import el.colector.model.myReaction
import el.colector.ui.viewmodel.CommunityViewModel
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PostDetailScreen(
    postId: String,
    viewModel: CommunityViewModel,
    onNavigateBack: () -> Unit,
    onAuthorClick: (String) -> Unit
) {
    // collectAsState recomposes the whole screen on every uiState emission, so the post lookup,
    // loading flag and error below are always read from the same snapshot.
    val uiState by viewModel.uiState.collectAsState()
    // The feed's copy carries the reactions toggled here; selectedPost is what loadPostDetails found.
    val post = uiState.communityPosts.find { it.id == postId } ?: uiState.selectedPost
    // Keyed on postId, so the load runs when the screen first enters composition and again only if
    // the id changes, not on every recomposition.
    LaunchedEffect(postId) { viewModel.loadPostDetails(postId) }
    val isLoading = uiState.isLoadingDetail
    // Null when nobody is signed in, so every owner comparison below is false for any post that
    // has an author id.
    val currentUserId = viewModel.auth.currentUser?.uid
    // Both the snackbar host and the coroutine scope are remembered so they outlive
    // recompositions; the scope is needed because showSnackbar suspends while onPromoteClick is a
    // plain callback.
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()
    // Kept in composition state rather than in the view model, so it resets to false whenever the
    // screen leaves composition.
    var showPromoteDialog by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Publicación") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Volver")
                    }
                },
                actions = {
                    if (post != null && currentUserId == post.authorId) {
                        // Rendered only for the post's author and only once a post is available;
                        // while post is null the action slot stays empty.
                        DeletePostButton(
                            postId = postId,
                            viewModel = viewModel,
                            onSuccess = onNavigateBack
                        )
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Branch order sets priority: loading beats error, and error beats content. A feed
            // copy of the post stays hidden while details load. When nothing matches (not loading,
            // no error, no post), the body is left blank.
            when {
                isLoading -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                }
                // The error text replaces the post entirely, centered and padded, and stays until
                // uiState clears errorMessage.
                uiState.errorMessage != null -> {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = uiState.errorMessage!!,
                            color = MaterialTheme.colorScheme.error,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                post != null -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                    ) {
                        // Cabecera del autor
                        AuthorHeader(
                            authorName = post.authorName,
                            authorProfileImageUrl = post.authorProfileImageUrl,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onAuthorClick(post.authorId) }
                                .padding(horizontal = 16.dp, vertical = 12.dp)
                        )
                        // Texto del post
                        if (!post.text.isNullOrEmpty()) {
                            Text(
                                text = post.text,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                style = MaterialTheme.typography.bodyLarge
                            )
                        }
                        // Imagen (si existe)
                        val imageUrl = post.imageUrl
                        // A null or empty URL skips the image. Otherwise aspectRatio(1f) with Crop
                        // forces a square: a 1080×1920 photo shows its central 1080×1080 region
                        // scaled to the screen width.
                        if (!imageUrl.isNullOrEmpty()) {
                            Image(
                                painter = rememberAsyncImagePainter(model = imageUrl),
                                contentDescription = null,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(1f),
                                contentScale = ContentScale.Crop
                            )
                        }
                        Divider(modifier = Modifier.padding(vertical = 8.dp))
                        // Barra de acciones (reacciones y botón promocionar)
                        ActionsBar(
                            post = post,
                            onReact = { viewModel.toggleReaction(post.id, it) },
                            onPromoteClick = {
                                if (currentUserId == post.authorId) {
                                    // Opening the dialog only flips local state; nothing reaches
                                    // the view model until the dialog's second step is confirmed.
                                    showPromoteDialog = true
                                } else {
                                    // Mostrar mensaje si no es el autor
                                    coroutineScope.launch {
                                        snackbarHostState.showSnackbar("Solo el autor puede promocionar este post")
                                    }
                                }
                            },
                            isOwner = currentUserId == post.authorId
                        )
                    }
                }
            }
            // Placed after the when block, inside the same Box, so the dialog stays up whichever
            // branch is showing, for example while isLoading flips during a reload.
            if (showPromoteDialog) {
                // The dialog hands back (code, state, city), but promotePostWithCode takes city
                // before state, so the lambda reorders them. isSubmitting disables the confirm
                // button and swaps its label for a spinner.
                PromotePostDialog(
                    onDismiss = { showPromoteDialog = false },
                    onConfirm = { code, state, city ->
                        viewModel.promotePostWithCode(postId, code, city, state) { showPromoteDialog = false }
                    },
                    isLoading = uiState.isSubmitting
                )
            }
        }
    }
}


/** Borra la publicación propia; tras el borrado recarga el muro y llama a [onSuccess]. */
@Composable
fun DeletePostButton(postId: String, viewModel: CommunityViewModel, onSuccess: () -> Unit) {
    // The feed reload is requested before onSuccess navigates back, so the list screen starts
    // refreshing before it reappears.
    IconButton(onClick = { viewModel.deletePost(postId) { viewModel.loadInitialCommunityPosts(); onSuccess() } }) {
        Icon(Icons.Default.Delete, contentDescription = "Borrar publicación")
    }
}

@Composable
fun PromotePostDialog(
    onDismiss: () -> Unit,
    onConfirm: (String, String, String) -> Unit,
    isLoading: Boolean
) {
    // Step 1 collects the code and step 2 the location. There is no way back from step 2 except
    // Cancel. Because all four values are remembered inside the dialog, closing and reopening it
    // starts again at step 1 with empty fields.
    var step by remember { mutableIntStateOf(1) }
    var code by remember { mutableStateOf("") }
    var selectedCity by remember { mutableStateOf("") }
    var selectedState by remember { mutableStateOf("") }

    // A fixed list of (city, state) pairs, remembered so it is not rebuilt on each recomposition;
    // a choice is stored as both strings.
    val cities = remember {
        listOf(
            "Caracas" to "Distrito Capital",
            "Maracaibo" to "Zulia",
            "Valencia" to "Carabobo",
            "Barquisimeto" to "Lara",
            "Maracay" to "Aragua",
            "Ciudad Guayana" to "Bolívar",
            "San Cristóbal" to "Táchira",
            "Barcelona" to "Anzoátegui",
            "Maturín" to "Monagas",
            "Mérida" to "Mérida"
        )
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (step == 1) "Paso 1: Código" else "Paso 2: Ubicación") },
        text = {
            Column {
                if (step == 1) {
                    Text("Introduce tu código promocional:")
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Código") },
                        placeholder = { Text("ej: PROMO2025") },
                        singleLine = true
                    )
                } else {
                    Text("Selecciona dónde quieres que aparezca tu anuncio:")
                    Spacer(Modifier.height(8.dp))
                    Box(modifier = Modifier.height(200.dp)) {
                        LazyColumn {
                            // The index is ignored and each Pair is destructured. A row is
                            // highlighted only when both its city and its state match the stored
                            // selection.
                            itemsIndexed(cities) { _, (city, state) ->
                                val isSelected = city == selectedCity && state == selectedState
                                Text(
                                    text = "$city, $state",
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // Both values are set together, so a non-blank
                                            // selectedCity always comes with its matching state.
                                            selectedCity = city
                                            selectedState = state
                                        }
                                        .background(if (isSelected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                                        .padding(12.dp),
                                    color = if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer else Color.Unspecified
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (step == 1) {
                        // Repeats the enabled check. A whitespace-only code such as "   " counts
                        // as blank and keeps the dialog on step 1.
                        if (code.isNotBlank()) step = 2
                    } else {
                        // The dialog stays open after confirming; it closes only when the screen's
                        // callback clears showPromoteDialog.
                        if (selectedCity.isNotBlank()) {
                            // State is passed before city, matching the (code, state, city) order
                            // that PostDetailScreen's onConfirm destructures.
                            onConfirm(code, selectedState, selectedCity)
                        }
                    }
                },
                enabled = !isLoading && (if (step == 1) code.isNotBlank() else selectedCity.isNotBlank())
            ) {
                // While a submission is running, the button shows a 16dp spinner instead of its
                // label and is disabled, so a second tap cannot confirm again.
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    Text(if (step == 1) "Siguiente" else "Promocionar")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancelar")
            }
        }
    )
}


@Composable
fun ActionsBar(
    post: Post,
    onReact: (ReactionType) -> Unit,
    onPromoteClick: () -> Unit,
    isOwner: Boolean,
    modifier: Modifier = Modifier
) {
    // Centers the reaction row and the optional promote button; the caller's modifier is applied
    // before the width and padding set here.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Fila de botones de reacción
        ReactionButtons(
            post = post,
            onReact = onReact
        )

        Spacer(Modifier.height(16.dp))

        // Botón "Promocionar" solo para el autor
        if (isOwner) {
            // Shown only when isOwner is true. The red container color is fixed here rather than
            // taken from the theme.
            Button(
                onClick = onPromoteClick,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFE55555),
                    contentColor = Color.White
                ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
            ) {
                Icon(Icons.Default.Campaign, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(6.dp))
                Text("Promocionar")
            }
        }
    }
}

@Composable
private fun AuthorHeader(
    authorName: String,
    authorProfileImageUrl: String?,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The placeholder drawable is used as the fallback when authorProfileImageUrl is null. The
        // image is clipped to a circle before the border is drawn, so the 1dp outline follows the
        // circular edge.
        Image(
            painter = rememberAsyncImagePainter(
                model = authorProfileImageUrl,
                fallback = painterResource(id = el.colector.R.drawable.ic_profile_placeholder)
            ),
            contentDescription = null,
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = authorName,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReactionButtons(
    post: Post,
    onReact: (ReactionType) -> Unit
) {
    // This list sets the chip order and is rebuilt on each recomposition. Each ReactionType is
    // paired with the icon its chip displays.
    val reactions = listOf(
        ReactionType.HEART to Icons.Default.Favorite,
        ReactionType.THUMBS_UP to Icons.Default.ThumbUp,
        ReactionType.CELEBRATE to Icons.Default.Celebration,
        ReactionType.WOW to Icons.Default.WavingHand,
        ReactionType.APPLAUSE to Icons.Default.FrontHand
    )
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A chip is selected when post.myReaction equals its type, so at most one chip is
        // highlighted. The label shows the ImageVector's name string, not a reaction word. A tap
        // passes the type to onReact, and the view model decides whether it adds or removes the
        // reaction.
        items(reactions) { (type, icon) ->
            FilterChip(
                selected = post.myReaction == type,
                onClick = { onReact(type) },
                label = { Text(icon.name) },
                leadingIcon = {
                    Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
                }
            )
        }
    }
}
