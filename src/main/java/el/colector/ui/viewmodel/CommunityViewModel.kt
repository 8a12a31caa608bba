/*
 * Runs a community feed screen backed by Firestore and Firebase Storage. It pages posts newest
 * first, loads the signed-in user's own posts and profile, and creates, deletes, reacts to and
 * promotes posts. All screen data lives in _uiState and _userProfileState, which the UI reads
 * through read-only StateFlows, while coroutines in viewModelScope do the network work and write
 * results back with update or copy. The profile is read once and then followed by a snapshot
 * listener, which _isUpdatingProfile mutes while updateUserProfile writes so a mid-save snapshot
 * cannot overwrite the local copy. Paging depends on lastVisiblePost, which the initial load sets
 * and each further page advances.
 */
package el.colector.ui.viewmodel

import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import dagger.hilt.android.lifecycle.HiltViewModel
import el.colector.model.Post
import el.colector.model.ReactionType
import el.colector.model.UserProfile
import java.util.Date
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Hilt injects the Firestore, Auth and Storage instances. firestore and auth are public vals, so
 * code holding this view model can reach them directly.
 */
@HiltViewModel
class CommunityViewModel @Inject constructor(
    val firestore: FirebaseFirestore,
    val auth: FirebaseAuth,
    private val storage: FirebaseStorage
) : ViewModel() {
    /**
     * Holds the raw search text. It is internal, so code in the same module can set it without
     * going through onSearchQueryChanged.
     */
    internal val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * A blank query clears results and the searching flag without launching anything. Any other
     * query sets isSearching and starts a new coroutine that runs searchUsers with that text.
     */
    fun onSearchQueryChanged(query: String) {
        _searchQuery.value = query
        // isBlank is also true for whitespace-only text, so typing "   " clears results just like
        // an empty field.
        if (query.isBlank()) {
            _uiState.update { it.copy(searchResults = emptyList(), isSearching = false) }
            return
        }
        _uiState.update { it.copy(isSearching = true) }
        viewModelScope.launch { searchUsers(query) }
    }


    /**
     * Single state object for the feed, the user's posts, the selected post, the messages and the
     * loading flags. Every writer copies the current value, so fields it does not name are kept.
     */
    internal val _uiState = MutableStateFlow(CommunityUiState())
    val uiState: StateFlow<CommunityUiState> = _uiState.asStateFlow()

    /**
     * PAGE_SIZE is both the query limit and the canLoadMore threshold. A full page of 24 means
     * more may exist, and a shorter page means the end was reached. If the last page holds exactly
     * 24 posts, the next call fetches an empty page and then sets canLoadMore to false.
     */
    private companion object {
        const val TAG = "CommunityViewModel"
        const val POSTS_COLLECTION = "posts"
        const val PAGE_SIZE = 24L
        const val USERS_COLLECTION = "users"
    }

    /**
     * Profile of the signed-in user. It is written by the one-time load, the snapshot listener and
     * updateUserProfile, and createPost reads it to stamp author data onto new posts.
     */
    internal val _userProfileState = MutableStateFlow(UserProfile())
    val userProfileState: StateFlow<UserProfile> = _userProfileState.asStateFlow()

    // Indica si se está guardando el perfil; mientras tanto se ignora el listener
    private val _isUpdatingProfile = MutableStateFlow(false)
    /**
     * The UI can read this to show a saving state. It stays true for 500 ms after a save ends, as
     * set in updateUserProfile's finally block.
     */
    val isUpdatingProfile: StateFlow<Boolean> = _isUpdatingProfile.asStateFlow()

    /**
     * Paging cursor holding the last document of the most recent page. It is null before the first
     * load, and it becomes null again after an empty page, but canLoadMore is false by then, so
     * loadMoreCommunityPosts stops at its guard.
     */
    private var lastVisiblePost: DocumentSnapshot? = null

    /**
     * The three loads start independently. loadUserPosts and loadUserProfile return at once when
     * nobody is signed in, so a signed-out view model only loads the feed.
     */
    init {
        loadInitialCommunityPosts()
        loadUserPosts()
        loadUserProfile()
    }

    // --- LÓGICA DE CARGA DE POSTS ---

    fun loadInitialCommunityPosts() {
        // Evitamos recargar si ya estamos cargando y ya tenemos datos
        if (_uiState.value.isLoadingInitial && _uiState.value.communityPosts.isNotEmpty()) {
            // This returns only when a load is running and posts already exist. On the very first
            // load the list is still empty, so repeated calls each start their own query.
            return
        }

        // Ponemos el estado de carga en true solo cuando realmente vamos a iniciar la carga.
        _uiState.update { it.copy(isLoadingInitial = true) }

        // The query runs on IO, and each state write below switches to Main with withContext.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val snapshots = firestore.collection(POSTS_COLLECTION)
                    .orderBy("timestamp", Query.Direction.DESCENDING)
                    .limit(PAGE_SIZE)
                    .get()
                    .await()

                // toObjects keeps document order, so post i pairs with documents[i]. Each post's
                // id is filled from its document id.
                val postsWithIds = snapshots.toObjects(Post::class.java).mapIndexed { index, post ->
                    post.copy(id = snapshots.documents[index].id)
                }

                // Setting the cursor from this page resets paging, so the next loadMore continues
                // after this first page.
                lastVisiblePost = snapshots.documents.lastOrNull()

                withContext(Dispatchers.Main) {
                    // communityPosts is replaced, not merged, so later pages and posts appended by
                    // loadPostDetails are dropped on every reload.
                    _uiState.update { it.copy(
                        isLoadingInitial = false,
                        communityPosts = postsWithIds,
                        canLoadMore = postsWithIds.size >= PAGE_SIZE
                    )}
                }
            } catch (e: Exception) {
                // On failure the previous posts, cursor and canLoadMore stay as they were; only
                // the message and the loading flag change.
                Log.e(TAG, "Error cargando posts", e)
                withContext(Dispatchers.Main) {
                    // Importante: en caso de error, también se debe apagar el loading spinner.
                    _uiState.update { it.copy(errorMessage = "No se pudieron cargar los posts.", isLoadingInitial = false) }
                }
            }
        }
    }

    private var userProfileListener: ListenerRegistration? = null

    /**
     * Removes the profile listener registered in loadUserProfile. The framework cancels coroutines
     * in viewModelScope when the view model is cleared.
     */
    override fun onCleared() {
        userProfileListener?.remove()
        super.onCleared()
    }

    /**
     * Calls made while a page is loading, or after the end was reached, are ignored.
     */
    fun loadMoreCommunityPosts() {
        if (_uiState.value.isLoadingMore || !_uiState.value.canLoadMore) {
            return
        }

        // Runs on the Main dispatcher, the default for viewModelScope; await suspends without
        // blocking the thread.
        viewModelScope.launch {
            try {
                // With no cursor there is nothing to continue from, so this delegates to the
                // initial load instead of paging.
                val startAfter = lastVisiblePost ?: return@launch loadInitialCommunityPosts()
                _uiState.update { it.copy(isLoadingMore = true) }

                // Uses the same ordering as the first query and continues after the cursor. For
                // example, if the first page held posts 1 to 24, the cursor is post 24 and this
                // query returns posts 25 to 48.
                val snapshots = firestore.collection(POSTS_COLLECTION)
                    .orderBy("timestamp", Query.Direction.DESCENDING)
                    .startAfter(startAfter)
                    .limit(PAGE_SIZE)
                    .get()
                    .await()

                val newPosts = snapshots.toObjects(Post::class.java).mapIndexed { index, post ->
                    post.copy(id = snapshots.documents[index].id)
                }

                // The cursor advances to this page's last document, or becomes null for an empty
                // page.
                lastVisiblePost = snapshots.documents.lastOrNull()

                // New posts are appended to those already shown.
                _uiState.update {
                    it.copy(
                        isLoadingMore = false,
                        communityPosts = it.communityPosts + newPosts,
                        canLoadMore = newPosts.size >= PAGE_SIZE
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error cargando más posts", e)
                // Only isLoadingMore is cleared. canLoadMore and the cursor are unchanged, so a
                // later call retries the same page.
                _uiState.update { it.copy(isLoadingMore = false) }
            }
        }
    }

    // Carga el detalle de un post
    fun loadPostDetails(postId: String) {
        // Limpiamos errores y mensajes anteriores, y activamos el loading
        _uiState.update { it.copy(errorMessage = null, successMessage = null, isLoadingDetail = true) }

        // post and error are filled across both the try and the catch, so a single state update at
        // the end reports whichever result was reached.
        viewModelScope.launch(Dispatchers.IO) {
            var post: Post? = null
            var error: String? = null
            try {
                val snapshot = firestore.collection(POSTS_COLLECTION).document(postId).get().await()

                // A missing document is not an error by itself; the local lists are checked first.
                if (snapshot.exists()) {
                    val fetchedPost = snapshot.toObject(Post::class.java)
                    // If the document cannot be converted, post stays null and error stays null,
                    // so selectedPost is cleared without any message.
                    post = fetchedPost?.copy(id = snapshot.id)
                } else {
                    // Si el documento NO EXISTE en Firestore, también vamos a buscarlo en los posts locales.
                    post = _uiState.value.communityPosts.find { it.id == postId }
                        ?: _uiState.value.userPosts.find { it.id == postId }

                    // communityPosts is searched before userPosts, so when both lists hold the id,
                    // the feed copy is used.
                    if (post == null) {
                        // Solo si no lo encontramos NI en Firestore NI en local, NI en los posts del usuario, mostramos el error.
                        error = "No se pudo encontrar la publicación."
                    }
                }
            } catch (e: Exception) {
                // A failed read also falls back to the local lists and only reports a network
                // error when neither holds the post.
                Log.e(TAG, "Error cargando detalles del post", e)
                // También probamos a buscarlo localmente si hay un error de red.
                post = _uiState.value.communityPosts.find { it.id == postId }
                    ?: _uiState.value.userPosts.find { it.id == postId }
                if (post == null) {
                    error = "Error de red al cargar el post."
                }
            }

            // Actualizamos la UI con el resultado (ya sea el post de Firestore o el local)
            withContext(Dispatchers.Main) {
                // selectedPost is always overwritten, possibly with null. errorMessage is set to
                // error, so a successful load also clears an earlier message.
                _uiState.update {
                    it.copy(
                        isLoadingDetail = false,
                        selectedPost = post,
                        // Guardamos el post que hayamos podido encontrar
                        communityPosts = if (post != null && !it.communityPosts.any { p -> p.id == post!!.id }) {
                            it.communityPosts + post!!
                        } else {
                            it.communityPosts
                        },
                        // Y mostramos el mensaje de error solo si no encontramos nada
                        errorMessage = error
                    )
                }
            }
        }
    }

    /**
     * Loads every post by the signed-in user, newest first, with no page limit and no status
     * filter.
     */
    private fun loadUserPosts() {
        // With no signed-in user this returns without touching state.
        val currentUserId = auth.currentUser?.uid ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // ¡Buscamos SIN filtro de estado!
                val snapshots = firestore.collection(POSTS_COLLECTION)
                    .whereEqualTo("authorId", currentUserId)
                    .orderBy("timestamp", Query.Direction.DESCENDING)
                    .get()
                    .await()

                val userPosts = snapshots.toObjects(Post::class.java).mapIndexed { index, post ->
                    post.copy(id = snapshots.documents[index].id)
                }

                // Only userPosts is replaced. On failure the error is just logged, and the
                // previous list remains.
                withContext(Dispatchers.Main) {
                    // Guardamos los posts del usuario en su propio estado
                    _uiState.update { it.copy(userPosts = userPosts) }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error cargando los posts del usuario", e)
            }
            }
        }

    /**
     * Does two independent things: a one-time read in a coroutine and a snapshot listener
     * registered synchronously right after it. Both write _userProfileState, the read by replacing
     * the whole profile and the listener by merging selected fields.
     */
    private fun loadUserProfile() {
        val userId = auth.currentUser?.uid ?: return

        viewModelScope.launch(Dispatchers.IO) {
            // --- Bloque de carga inicial (para asegurar que tenemos los datos correctos) ---
            try {
                // This one-time read can finish before or after the listener's first snapshot,
                // since neither waits for the other.
                val initialSnapshot = firestore.collection(USERS_COLLECTION).document(userId).get().await()
                if (initialSnapshot.exists()) {
                    val userProfile = initialSnapshot.toObject(UserProfile::class.java)
                    // The raw profileImageUrl field overrides whatever toObject produced for that
                    // property, so the state carries the stored value, or null when the field is
                    // absent.
                    val snapshotImageUrl = initialSnapshot.getString("profileImageUrl")

                    withContext(Dispatchers.Main) {
                        // Establecemos el estado inicial completo, incluyendo la bio
                        _userProfileState.value = userProfile?.copy(profileImageUrl = snapshotImageUrl) ?: UserProfile()
                    }
                }
            } catch (e: Exception) {
                // Both a missing document and a failed read leave the state unchanged.
                Log.e(TAG, "Error en la carga inicial del perfil", e)
            }
        }

        // --- Bloque del listener (para detectar cambios en tiempo real) ---
        // Kept so onCleared removes it.
        userProfileListener = firestore.collection(USERS_COLLECTION).document(userId)
            .addSnapshotListener { documentSnapshot, error ->
                // Si estamos guardando un cambio, ignoramos el listener para evitar conflictos
                if (_isUpdatingProfile.value) {
                    // Snapshots that arrive while a save is running are dropped, not queued. A
                    // server-side change made during that window shows up only with the next
                    // snapshot.
                    Log.d(TAG, "loadUserProfile: IGNORANDO snapshot porque se está guardando.")
                    return@addSnapshotListener
                }

                // On a listener error or a missing document, the current state is kept.
                if (error != null || documentSnapshot == null || !documentSnapshot.exists()) {
                    Log.e(TAG, "loadUserProfile: Error en el listener o documento no existe.", error)
                    return@addSnapshotListener
                }

                // Actualizamos el estado de forma segura, campo por campo.
                _userProfileState.update { currentState ->
                    val name = documentSnapshot.getString("name") ?: currentState.name
                    // Absent fields fall back to the current value, so a name or bio removed in
                    // Firestore stays in local state.
                    val bio = documentSnapshot.getString("bio") ?: currentState.bio
                    val profileImageUrl = documentSnapshot.getString("profileImageUrl")

                    // Si la URL de la imagen en Firestore es nula o vacía, mantenemos la que teníamos.
                    // Si no, usamos la nueva.
                    val resolvedImageUrl = if (profileImageUrl.isNullOrBlank()) {
                        // Unlike the one-time read, a blank URL here keeps the current one. A
                        // snapshot whose profileImageUrl is "" leaves the existing image URL in
                        // place.
                        currentState.profileImageUrl
                    } else {
                        profileImageUrl
                    }

                    // Only name, bio and profileImageUrl come from the snapshot; every other
                    // profile field keeps its current value.
                    currentState.copy(
                        name = name,
                        bio = bio,
                        profileImageUrl = resolvedImageUrl
                    )
                }
            }
        }

    /**
     * Actualiza el perfil del usuario en Firestore y, si se proporciona una nueva imagen,
     * también la actualiza en Firebase Storage. Implementa una lógica de "borrado y reemplazo".
     */
    fun updateUserProfile(
        name: String,
        bio: String,
        newProfileImageUri: Uri?,
        onSaveComplete: () -> Unit
    ) {
        // With no signed-in user, this returns before anything runs, and onSaveComplete is never
        // called.
        val userId = auth.currentUser?.uid ?: return

        // Runs on Main; the Storage and Firestore calls suspend through await.
        viewModelScope.launch {
            // Indicamos que estamos empezando a actualizar el perfil.
            _isUpdatingProfile.value = true

            try {
                val userRef = firestore.collection(USERS_COLLECTION).document(userId)
                val profileUpdates = mutableMapOf<String, Any>()
                val trimmedName = name.trim()
                val trimmedBio = bio.trim()

                profileUpdates["name"] = trimmedName
                // name_lowercase is written in the same update as name, so the two fields always
                // come from the same trimmed value.
                profileUpdates["name_lowercase"] = trimmedName.lowercase()
                profileUpdates["bio"] = trimmedBio

                // The old image URL is taken from local state, not re-read from Firestore.
                val oldImageUrl = _userProfileState.value.profileImageUrl

                var finalImageUrl = oldImageUrl

                // --- Lógica de borrado y reemplazo ---
                if (newProfileImageUri != null) {
                    // A random UUID gives every upload a new path under the user's folder, so the
                    // new file never overwrites the old one before the old one is deleted.
                    val fileName = UUID.randomUUID().toString()
                    val newImageRef = storage.reference.child("profile_images/$userId/$fileName.jpg")
                    // The download URL can only be requested once the upload has finished, so
                    // these two awaits must stay in this order.
                    newImageRef.putFile(newProfileImageUri).await()
                    val newDownloadUrl = newImageRef.downloadUrl.await().toString()

                    finalImageUrl = newDownloadUrl
                    profileUpdates["profileImageUrl"] = newDownloadUrl
                    // The document is pointed at the new image before the old file is deleted, so
                    // it never references a deleted file.
                    userRef.update(profileUpdates).await()

                    // The deletion step is skipped when there was no previous image.
                    if (oldImageUrl != null && oldImageUrl.isNotBlank()) {
                        try {
                            // getReferenceFromUrl expects a Storage URL, and any other value
                            // throws. A failed delete is only logged, and the save still counts as
                            // successful.
                            storage.getReferenceFromUrl(oldImageUrl).delete().await()
                            Log.d(TAG, "Imagen de perfil antigua borrada con éxito.")
                        } catch (e: Exception) {
                            Log.w(TAG, "No se pudo borrar la imagen de perfil antigua: $oldImageUrl", e)
                        }
                    }
                } else {
                    // Without a new image, profileImageUrl is left out of the map, so the stored
                    // field keeps its value.
                    userRef.update(profileUpdates).await()
                }

                // Actualizamos nuestro estado local INMEDIATAMENTE y de forma ATÓMICA.
                _userProfileState.update {
                    // Local state is written directly because the listener is muted during the
                    // save. finalImageUrl is the new download URL, or the old URL when no image
                    // was given.
                    it.copy(
                        name = trimmedName,
                        bio = trimmedBio, // <-- La nueva bio se guarda aquí
                        profileImageUrl = finalImageUrl
                    )
                }

                // onSaveComplete runs only when every step succeeded, and it runs on Main.
                onSaveComplete()

            } catch (e: Exception) {
                // Any failure sets an error message instead, and local profile state is not
                // changed.
                Log.e(TAG, "Error actualizando perfil", e)
                _uiState.update { it.copy(errorMessage = "No se pudo guardar el perfil.") }
            } finally {
                // Después de que todo ha terminado, damos un pequeño tiempo al sistema
                // para que se estabilice y luego volvemos a "despertar" al listener.
                delay(500) // 0.5 segundos deberían ser suficientes.
                // Lowering the flag re-enables the listener. It runs after both success and
                // failure, once the 500 ms delay is over.
                _isUpdatingProfile.value = false
            }
        }
    }

    /**
     * Crea una nueva publicación en Firestore.
     */
    fun createPost(text: String?, imageUri: Uri?, onSuccess: () -> Unit) {
        val currentUser = auth.currentUser
        val currentUserId = currentUser?.uid

        // Checks run before any coroutine starts, so a rejected call only sets errorMessage.
        if (currentUserId == null) {
            _uiState.update { it.copy(errorMessage = "Usuario no autenticado.") }
            return
        }
        // A post needs text or an image. Whitespace-only text without an image is rejected.
        if (text.isNullOrBlank() && imageUri == null) {
            _uiState.update { it.copy(errorMessage = "La publicación no puede estar vacía.") }
            return
        }

        // The work runs on IO; MutableStateFlow.update is atomic, so calling it from this thread
        // is allowed.
        viewModelScope.launch(Dispatchers.IO) {
            _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }

            var imageUrl: String? = null

            try {
                if (imageUri != null) {
                    val imageRef = storage.reference.child("post_images/$currentUserId/${UUID.randomUUID()}.jpg")
                    // putFile returns an upload snapshot whose storage property is the uploaded
                    // file's reference; its download URL becomes the post image.
                    imageUrl = imageRef.putFile(imageUri).await().storage.downloadUrl.await().toString()
                }

                // Author name and image are copied from the profile at this moment, so later
                // profile edits do not change posts already created.
                val currentProfile = _userProfileState.value

                // --- ¡LOGS PARA DEPURACIÓN! ---
                // Imprimimos las URLs justo antes de crear el objeto Post.
                Log.d(TAG, "Creando post. URL de la imagen del post: $imageUrl")
                Log.d(TAG, "Creando post. URL de la imagen de perfil USADA: ${currentProfile.profileImageUrl}")

                // Text is trimmed and stored as null when empty, and a missing profile name
                // becomes "Usuario Anónimo".
                val newPost = Post(
                    authorId = currentUserId,
                    authorName = currentProfile.name ?: "Usuario Anónimo",
                    authorProfileImageUrl = currentProfile.profileImageUrl,
                    text = text?.trim()?.takeIf { it.isNotBlank() },
                    imageUrl = imageUrl,
                    timestamp = Date()
                )

                // add creates a document with a generated id. That id is copied into the local
                // copy so the UI can refer to the new post.
                val documentRef = firestore.collection(POSTS_COLLECTION).add(newPost).await()
                val finalPostForUi = newPost.copy(id = documentRef.id)

                // createPostSuccess receives onSuccess and the post with its id, on Main.
                withContext(Dispatchers.Main) { createPostSuccess(onSuccess, finalPostForUi) }

            } catch (e: Exception) {
                // On failure isSubmitting is cleared, and the exception's message is included in
                // the error text.
                Log.e(TAG, "Error al crear la publicación", e)
                withContext(Dispatchers.Main) {
                    _uiState.update { it.copy(errorMessage = "Error al publicar: ${e.message}", isSubmitting = false) }
                }
            }
        }
    }
    /**
     * Applies the reaction locally first, then confirms it in a Firestore transaction. For
     * example, a user who reacted with type A and taps A again lowers A's count by one and loses
     * their entry. Tapping B instead lowers A by one, raises B by one and records B for that user.
     */
    fun toggleReaction(postId: String, reactionType: ReactionType) {
        val userId = auth.currentUser?.uid ?: return
        val postRef = firestore.collection(POSTS_COLLECTION).document(postId)

        // The reaction is applied to the local list first, before the server transaction. Only
        // communityPosts is changed here, not userPosts; a failed transaction puts the post back.
        val postBeforeReaction = _uiState.value.communityPosts.find { it.id == postId }
        // Only the post with a matching id in communityPosts is rebuilt; every other post is
        // returned as is.
        _uiState.update { currentState ->
            currentState.copy(
                communityPosts = currentState.communityPosts.map { post ->
                    if (post.id == postId) {
                        val currentReactions = post.reactions.toMutableMap()
                        val currentUserReactions = post.userReactions.toMutableMap()

                        val oldReactionName = currentUserReactions[userId]
                        // valueOf requires the stored name to match a ReactionType constant
                        // exactly; any other name throws here.
                        val oldReactionType = oldReactionName?.let { ReactionType.valueOf(it) }

                        // 1. Quitar la reacción antigua (si existe)
                        if (oldReactionType != null) {
                            // A missing count is treated as 1, so removing the reaction writes 0
                            // rather than -1.
                            currentReactions[oldReactionType.name] = (currentReactions[oldReactionType.name] ?: 1L) - 1L
                        }

                        // 2. Lógica para añadir o quitar la reacción
                        if (oldReactionType == reactionType) { // El usuario quitó su reacción
                            currentUserReactions.remove(userId)
                        } else { // El usuario añadió o cambió su reacción
                            // A missing count starts at 0, so the first reaction of a type writes
                            // 1.
                            currentReactions[reactionType.name] = (currentReactions[reactionType.name] ?: 0L) + 1L
                            currentUserReactions[userId] = reactionType.name
                        }

                        post.copy(reactions = currentReactions, userReactions = currentUserReactions)
                    } else {
                        post
                    }
                }
            )
        }

        // Lanzamos la transacción a Firebase usando el nombre de la reacción como clave.
        firestore.runTransaction { transaction ->
            val postSnapshot = transaction.get(postRef)
            // A missing or unconvertible document ends the transaction with no writes.
            val post = postSnapshot.toObject(Post::class.java) ?: return@runTransaction

            // The server copy decides between removing and switching, so the outcome follows the
            // stored reaction even if the local list was out of date. On success the local list is
            // not refreshed.
            val oldReactionName = post.userReactions[userId]

            if (oldReactionName == reactionType.name) { // El usuario quitó su reacción
                // Dotted field paths change a single entry of the reactions and userReactions
                // maps, leaving the other entries alone.
                transaction.update(postRef, "reactions.${reactionType.name}", FieldValue.increment(-1))
                transaction.update(postRef, "userReactions.$userId", FieldValue.delete())
            } else { // El usuario añadió o cambió su reacción
                if (oldReactionName != null) {
                    transaction.update(postRef, "reactions.$oldReactionName", FieldValue.increment(-1))
                }
                transaction.update(postRef, "reactions.${reactionType.name}", FieldValue.increment(1))
                transaction.update(postRef, "userReactions.$userId", reactionType.name)
            }
        }.addOnFailureListener { e ->
            Log.e(TAG, "Error guardando la reacción", e)
            // On failure the post is put back to its copy from before the tap. If the post was not
            // in communityPosts at that time, the list is left as it is.
            _uiState.update { state ->
                state.copy(communityPosts = state.communityPosts.map { if (it.id == postId && postBeforeReaction != null) postBeforeReaction else it })
            }
        }
    }

    /**
     * Authorship is checked against the server copy. If the post is missing or belongs to someone
     * else, nothing is deleted, onPostDeleted is not called and no error is set. Local post lists
     * are not changed here.
     */
    fun deletePost(postId: String, onPostDeleted: () -> Unit) {
        val currentUserId = auth.currentUser?.uid ?: return

        viewModelScope.launch {
            try {
                val postRef = firestore.collection(POSTS_COLLECTION).document(postId)
                val post = postRef.get().await().toObject(Post::class.java)

                // Solo permitimos borrar si el usuario es el autor
                if (post?.authorId == currentUserId) {
                    postRef.delete().await()
                    // Avisamos a la pantalla que el borrado fue exitoso
                    onPostDeleted()
                }
            } catch (e: Exception) {
                // A failed read or delete sets a generic error message.
                Log.e(TAG, "Error borrando post", e)
                _uiState.update { it.copy(errorMessage = "No se pudo borrar la publicación.") }
            }
        }
    }

    fun clearErrorMessage() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    /**
     * Redeems a promotion code to promote a post for a target city and state, in one transaction
     * that marks the code used and updates the post together.
     */
    fun promotePostWithCode(
        postId: String,
        inputCode: String,
        targetCity: String,
        targetState: String,
        onSuccess: () -> Unit
    ) {
        val code = inputCode.trim()
        val userId = auth.currentUser?.uid ?: return

        // City and state are stored trimmed and lowercased. Only the city must be non-empty, so a
        // blank state is accepted and stored as "".
        val cleanCity = targetCity.trim().lowercase()
        val cleanState = targetState.trim().lowercase()

        if (code.isBlank() || cleanCity.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Datos inválidos.") }
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            _uiState.update { it.copy(isSubmitting = true) }

            try {
                // Both documents are read before any write, which Firestore transactions require.
                // Any exception thrown inside aborts the whole transaction, so the code is never
                // marked used without the post being promoted.
                firestore.runTransaction { transaction ->
                    val codeRef = firestore.collection("promotion_codes").document(code)
                    val postRef = firestore.collection(POSTS_COLLECTION).document(postId)

                    val codeDoc = transaction.get(codeRef)
                    val postDoc = transaction.get(postRef)

                    if (!codeDoc.exists()) throw Exception("Código inválido.")
                    // Only a stored true counts as used; a missing isUsed field passes.
                    if (codeDoc.getBoolean("isUsed") == true) throw Exception("Este código ya fue usado.")
                    if (!postDoc.exists()) throw Exception("Publicación no encontrada.")

                    // Without a durationDays field, the promotion lasts 7 days.
                    val daysToAdd = codeDoc.getLong("durationDays")?.toInt() ?: 7

                    val currentPromoTimestamp = postDoc.getTimestamp("promotedUntil")
                    val now = Date()

                    val calendar = java.util.Calendar.getInstance()

                    // An active promotion is extended from its current end date, and an expired or
                    // absent one starts from now. For example, with 3 days left, a 7-day code ends
                    // 10 days from now; if the promotion has expired, it ends 7 days from now.
                    if (currentPromoTimestamp != null && currentPromoTimestamp.toDate().after(now)) {
                        calendar.time = currentPromoTimestamp.toDate()
                    } else {
                        calendar.time = now
                    }

                    // Adding DAY_OF_YEAR rolls over month and year boundaries.
                    calendar.add(java.util.Calendar.DAY_OF_YEAR, daysToAdd)
                    val newPromoDate = calendar.time

                    // Guardamos no solo la fecha, sino también el objetivo (ciudad y estado).

                    // A. Marcar código usado
                    transaction.update(codeRef, "isUsed", true)
                    transaction.update(codeRef, "usedBy", userId)
                    transaction.update(codeRef, "usedOnPostId", postId)
                    // usedAt uses the server clock, while promotedUntil comes from this device's
                    // clock.
                    transaction.update(codeRef, "usedAt", FieldValue.serverTimestamp())

                    // B. Actualizar Post (IMPORTANTE: Guardar Ciudad y Estado)
                    transaction.update(postRef, "promotedUntil", newPromoDate)
                    // isPromoted, targetCity and targetState are written in the same transaction
                    // as promotedUntil.
                    transaction.update(postRef, "isPromoted", true)
                    transaction.update(postRef, "targetCity", cleanCity)
                    transaction.update(postRef, "targetState", cleanState)

                }.await()

                // isSubmitting is cleared and the success message is set before onSuccess runs.
                withContext(Dispatchers.Main) {
                    _uiState.update {
                        it.copy(
                            isSubmitting = false,
                            successMessage = "¡Anuncio promocionado!"
                        )
                    }
                    onSuccess()
                    // Reloading replaces the feed with a fresh first page, so the promoted post's
                    // new fields appear.
                    loadInitialCommunityPosts() // Recargar wall
                }

            } catch (e: Exception) {
                // Every failure, including the checks thrown inside the transaction, is passed to
                // promotePostWithCodeError on Main.
                withContext(Dispatchers.Main) { promotePostWithCodeError(e) }
            }
        }
    }
}
