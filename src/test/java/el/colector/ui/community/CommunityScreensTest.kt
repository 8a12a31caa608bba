/*
 * Composes the community feed, post detail and user profile screens directly, switching among them
 * through two remembered ids the way the app's routes do, all backed by one CommunityViewModel per
 * show() call. Each test seeds users and posts through Auth and Firestore with runBlocking and
 * await, drives the screens, then reads the stored documents back to check posting with and
 * without an image, reactions, deletion, user search, profile editing, paging and promotion codes.
 * Image pickers are answered at once by a custom ActivityResultRegistry, so no picker activity
 * ever runs. A random suffix n keeps each instance's users and texts apart, and every wait idles
 * the main looper because results are delivered there.
 */
package el.colector.ui.community

import android.net.Uri
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import el.colector.model.Post
import el.colector.ui.viewmodel.CommunityViewModel
import el.colector.ui.viewmodel.UserProfileViewModel
import java.io.File
import java.time.Duration
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The community, post detail and user profile screens on the Firestore, Auth and Storage stand-ins. */
@RunWith(AndroidJUnit4::class)
class CommunityScreensTest {

    @get:Rule
    val compose = createComposeRule()

    private val firestore = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    /**
     * Eight characters of a UUID, added to emails, keywords and post texts.
     */
    private val n = UUID.randomUUID().toString().take(8)

    /** Far ahead of any post written "now", so these lead the first page. */
    private val ahead = Date(System.currentTimeMillis() + 200L * 365 * 24 * 3600 * 1000)

    @After
    fun signOut() = auth.signOut()

    /**
     * searchKeywords holds the email and "name-n", and the search test types that second form.
     */
    private fun signIn(name: String): String = runBlocking {
        val email = "$name-$n@colector.test"
        val uid = auth.createUserWithEmailAndPassword(email, "secreto1").await().user!!.uid
        firestore.collection("users").document(uid).set(
            mapOf("uid" to uid, "email" to email, "name" to name, "searchKeywords" to listOf(email, "$name-$n"))
        ).await()
        uid
    }

    /**
     * The default author "otro-$n" is never the signed-in user, so such posts show no delete
     * button. The generated document id is returned for later reads.
     */
    private fun seedPost(text: String, authorId: String = "otro-$n", timestamp: Date = ahead): String = runBlocking {
        firestore.collection("posts").add(Post(authorId = authorId, authorName = "Vecino", text = text, timestamp = timestamp))
            .await().id
    }

    /**
     * Writes three bytes, and the posting test expects the stored image file to be exactly 3 bytes
     * long.
     */
    private fun image(): Uri = Uri.fromFile(
        File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "foto-$n.jpg")
            .apply { writeBytes(byteArrayOf(1, 2, 3)) }
    )

    /** Image pickers answer with [picked]. */
    private fun picker(picked: Uri?) = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(
                requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?
            ) {
                // The result goes out inside onLaunch itself, so the contract receives the picked
                // URI, or null when picked is null, as soon as the picker launches.
                dispatchResult(requestCode, picked)
            }
        }
    }

    /** The feed, with a post or a user opened from it as the routes do. */
    private fun show(picked: Uri? = null): CommunityViewModel {
        val vm = CommunityViewModel(firestore, auth, FirebaseStorage.getInstance())
        compose.setContent {
            // Both ids start null, which shows the feed.
            var postId by remember { mutableStateOf<String?>(null) }
            var userId by remember { mutableStateOf<String?>(null) }
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker(picked)) {
                // The delegated states are copied into locals so the null checks in the when below
                // can smart-cast them.
                val post = postId
                val user = userId
                // An open post wins over an open user. From the profile, clicking a post sets
                // postId but keeps userId, so closing the post brings back that profile, while the
                // detail's author callback sets userId and clears postId.
                when {
                    post != null -> PostDetailScreen(post, vm, { postId = null }, { userId = it; postId = null })
                    // remember keeps one profile view model across recompositions instead of
                    // building a new one on each pass.
                    user != null -> UserProfileScreen(user, remember { UserProfileViewModel(firestore) }, { userId = null }) { postId = it }
                    else -> CommunityScreen(vm, {}, { postId = it }, { userId = it })
                }
            }
        }
        // The call returns only after the first page has loaded, so callers can read
        // communityPosts right away.
        waitUntil { !vm.uiState.value.isLoadingInitial }
        return vm
    }

    /** Background work hands its results to the main looper: idle it while waiting. */
    private fun waitUntil(condition: () -> Boolean) =
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun waitFor(text: String) =
        waitUntil { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls the feed to the text, clicks it and waits for the text to show again, which it does
     * on the detail screen.
     */
    private fun open(text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
        waitFor(text)
    }

    private fun post(id: String) = runBlocking { firestore.collection("posts").document(id).get().await() }

    /**
     * The feed's footer is an indeterminate progress bar, shown while more pages can still be
     * loaded.
     */
    private val footer = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)

    /** Brings the feed's footer (after the search field, the new post and the posts) into view. */
    private fun scrollToFeedEnd(vm: CommunityViewModel) =
        compose.onNode(hasScrollAction()).performScrollToIndex(vm.uiState.value.communityPosts.size + 2)

    @Test
    fun feedIsReadPageByPage() {
        (1..30).forEach { seedPost("Página $it-$n", timestamp = Date(ahead.time - 1_000_000 + it)) }
        signIn("lector")
        val vm = show()
        // A first page holds 24 posts, so at least Páginas 1 to 6 are left out of it.
        assertEquals(24, vm.uiState.value.communityPosts.size)
        assertTrue(vm.uiState.value.communityPosts.none { it.text == "Página 1-$n" })

        // After the next page loads, "Página 1" becomes reachable by scrolling.
        scrollToFeedEnd(vm)
        waitUntil { vm.uiState.value.communityPosts.size > 24 }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Página 1-$n"))
    }

    @Test
    fun postsTextAndTextWithAnImage() {
        val uid = signIn("autora")
        val vm = show(picked = image())
        compose.onNodeWithText("¿Qué quieres compartir?").performTextInput("Hola vecinos $n")
        compose.onNodeWithText("Publicar").performClick()
        // A new post has to appear at the head of the feed without a reload.
        waitUntil { vm.uiState.value.communityPosts.firstOrNull()?.text == "Hola vecinos $n" }

        // The registry answers the picker at once with image(), and the screen then shows that an
        // image is selected.
        compose.onNodeWithContentDescription("Añadir imagen").performClick()
        compose.onNodeWithText("Imagen seleccionada").assertExists()
        compose.onNodeWithText("¿Qué quieres compartir?").performTextInput("Con foto $n")
        compose.onNodeWithText("Publicar").performClick()
        waitUntil { vm.uiState.value.communityPosts.firstOrNull()?.text == "Con foto $n" }

        // The posts are read back by author and keyed by their text, since this user wrote two
        // posts with different texts.
        val stored = runBlocking { firestore.collection("posts").whereEqualTo("authorId", uid).get().await() }
            .toObjects(Post::class.java).associateBy { it.text }
        assertNull(stored["Hola vecinos $n"]!!.imageUrl)
        assertEquals("autora", stored["Con foto $n"]!!.authorName)
        // The stored imageUrl resolves to a local file with the three bytes that were picked.
        assertEquals(3L, File(Uri.parse(stored["Con foto $n"]!!.imageUrl).path!!).length())
    }

    @Test
    fun opensAPostReactsAndChangesTheReaction() {
        val id = seedPost("Se dañó el semáforo $n")
        val uid = signIn("reacciona")
        show()
        open("Se dañó el semáforo $n")
        compose.onNodeWithText("Filled.Favorite").performClick()
        // A user can hold only one reaction: choosing thumbs-up deselects the heart.
        compose.onNodeWithText("Filled.Favorite").assertIsSelected()
        compose.onNodeWithText("Filled.ThumbUp").performClick()
        compose.onNodeWithText("Filled.ThumbUp").assertIsSelected()
        compose.onNodeWithText("Filled.Favorite").assertIsNotSelected()

        val stored = post(id)
        // The dotted paths read nested map fields. The heart count went from 1 back to 0, and the
        // user's single entry in userReactions now names THUMBS_UP.
        assertEquals(0L, stored.getLong("reactions.HEART"))
        assertEquals(1L, stored.getLong("reactions.THUMBS_UP"))
        assertEquals("THUMBS_UP", stored.getString("userReactions.$uid"))
    }

    @Test
    fun deletesOwnPost() {
        val uid = signIn("borra")
        val id = seedPost("Lo borro luego $n", authorId = uid)
        show()
        open("Lo borro luego $n")
        compose.onNodeWithContentDescription("Borrar publicación").performClick()
        // The post is gone once its text has left the tree, and the "Publicar" box shows the app
        // is back on the feed.
        waitUntil { compose.onAllNodes(hasText("Lo borro luego $n")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Publicar").assertExists()
        assertFalse(post(id).exists())
    }

    @Test
    fun searchesUsersAndOpensOneProfileWithHisPosts() {
        val carla = signIn("carla")
        // The bio is set through Firestore so that seeing it later proves the right profile
        // opened.
        runBlocking { firestore.collection("users").document(carla).update("bio", "Vivo en Chacao").await() }
        seedPost("Post de Carla $n", authorId = carla)
        auth.signOut()
        signIn("busca")
        show()
        // "carla-$n" is one of Carla's searchKeywords, and the suffix keeps other runs' carlas
        // from matching.
        compose.onNodeWithText("Buscar usuarios").performTextInput("carla-$n")
        // Moves the main looper's clock forward 400 ms so the search work scheduled after the
        // typing gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        waitFor("carla")
        compose.onNodeWithText("carla").performClick()
        waitFor("Vivo en Chacao")
        compose.onNodeWithText("Post de Carla $n").assertExists()
    }

    @Test
    fun editsOwnNameBioAndPicture() {
        val uid = signIn("ana")
        val vm = show(picked = image())
        // The name has to be loaded before the edit dialog opens, or the field would not hold
        // "ana" to replace.
        waitUntil { vm.userProfileState.value.name == "ana" }
        compose.onNodeWithContentDescription("Editar perfil").performClick()
        compose.onNodeWithText("Nombre").performTextReplacement("Ana María")
        compose.onNodeWithText("Biografía").performTextInput("Conductora en Petare")
        // The picker answers with image() here as well, so the profile picture is replaced.
        compose.onNodeWithText("Cambiar foto").performClick()
        compose.onNodeWithText("Guardar").performClick()
        // The dialog is closed once "Guardar" has left the tree, and by then the save is expected
        // to be stored.
        waitUntil { compose.onAllNodes(hasText("Guardar")).fetchSemanticsNodes().isEmpty() }

        val user = runBlocking { firestore.collection("users").document(uid).get().await() }
        assertEquals("Ana María", user.getString("name"))
        // Next to the name, a lowercased copy is stored: "Ana María" becomes "ana maría".
        assertEquals("ana maría", user.getString("name_lowercase"))
        assertEquals("Conductora en Petare", user.getString("bio"))
        // The stored picture URL is a file: URI pointing to the picked file.
        assertTrue(user.getString("profileImageUrl")!!.startsWith("file:"))
    }

    @Test
    fun pagingStopsAtTheEndOfTheFeed() {
        signIn("final")
        val vm = show()
        // Each pass scrolls to the footer and waits until the list grows or canLoadMore turns
        // false, so a last page that adds nothing still ends the loop.
        while (vm.uiState.value.canLoadMore) {
            val before = vm.uiState.value.communityPosts.size
            scrollToFeedEnd(vm)
            waitUntil { vm.uiState.value.communityPosts.size > before || !vm.uiState.value.canLoadMore }
        }
        // The whole collection, newest first, has to match the feed exactly, including posts
        // written by other tests, which shows no page skipped or repeated a post.
        val all = runBlocking { firestore.collection("posts").orderBy("timestamp", Query.Direction.DESCENDING).get().await() }
        val shown = vm.uiState.value.communityPosts.map { it.id }
        assertEquals(all.documents.map { it.id }, shown)
        // With no more pages the footer spinner is gone.
        compose.onAllNodes(footer).fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }

        // A load requested after the end leaves the list unchanged.
        vm.loadMoreCommunityPosts()
        compose.waitForIdle()
        assertEquals(shown, vm.uiState.value.communityPosts.map { it.id })
    }

    @Test
    fun aReactionToggledTwiceIsWithdrawn() {
        val id = seedPost("Reacciono y me arrepiento $n")
        val uid = signIn("indecisa")
        show()
        open("Reacciono y me arrepiento $n")
        compose.onNodeWithText("Filled.Celebration").performClick()
        // A second click on the same reaction withdraws it.
        compose.onNodeWithText("Filled.Celebration").performClick()
        compose.onNodeWithText("Filled.Celebration").assertIsNotSelected()
        // The count drops back to 0, and the user's entry is removed from userReactions rather
        // than cleared, so the read gives null.
        assertEquals(0L, post(id).getLong("reactions.CELEBRATE"))
        assertNull(post(id).getString("userReactions.$uid"))
    }

    @Test
    fun anotherUsersPostCannotBeDeleted() {
        val id = seedPost("No es mío $n")
        signIn("ajeno")
        val vm = show()
        open("No es mío $n")
        // Besides the hidden delete button, the view model's own deletePost also refuses: the
        // callback never runs and the document is still there.
        compose.onNodeWithContentDescription("Borrar publicación").assertDoesNotExist()
        var deleted = false
        vm.deletePost(id) { deleted = true }
        compose.waitForIdle()
        assertFalse(deleted)
        assertTrue(post(id).exists())
    }

    @Test
    fun promotionNeedsAValidCodeAndAWrongOneIsRefused() {
        val uid = signIn("anunciante")
        val id = seedPost("Vendo empanadas $n", authorId = uid)
        // Only a test makes a promotion code: the app never does.
        runBlocking { firestore.collection("promotion_codes").document("PRUEBA-$n").set(mapOf("isUsed" to false, "durationDays" to 7L)).await() }
        show()
        open("Vendo empanadas $n")

        // The confirm button in the dialog shares its text with the "Promocionar" button that
        // opens it, so it is picked out by having a dialog as an ancestor.
        fun promote(code: String) {
            compose.onNodeWithText("Promocionar").performClick()
            compose.onNodeWithText("Código").performTextInput(code)
            compose.onNodeWithText("Siguiente").performClick()
            compose.onNodeWithText("Caracas, Distrito Capital").performClick()
            compose.onNode(hasText("Promocionar") and hasAnyAncestor(isDialog())).performClick()
        }
        promote("PRUEBA-$n")
        // Closing the dialog marks a successful promotion, and only after that are the stored
        // fields checked.
        waitUntil { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        assertEquals(true, post(id).getBoolean("isPromoted"))
        // The city picked as "Caracas, Distrito Capital" is stored as "caracas".
        assertEquals("caracas", post(id).getString("targetCity"))
        // A code that has been used records who used it.
        assertEquals(uid, runBlocking { firestore.collection("promotion_codes").document("PRUEBA-$n").get().await() }.getString("usedBy"))

        promote("INVENTADO-$n")
        waitFor("Código inválido.")
        // A code refused as invalid does not create a document for itself.
        assertTrue(runBlocking { firestore.collection("promotion_codes").document("INVENTADO-$n").get().await() }.exists().not())
    }
}
