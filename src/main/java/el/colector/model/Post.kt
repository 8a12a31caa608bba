package el.colector.model

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ServerTimestamp
import java.util.Date

/**
 * A null timestamp is filled in by the server on write. JvmField keeps the stored field named
 * isPromoted rather than promoted.
 */
data class Post(
    val id: String = "",
    val authorId: String = "",
    val authorName: String = "",
    val authorProfileImageUrl: String? = null,
    val text: String? = null,
    val imageUrl: String? = null,
    @ServerTimestamp val timestamp: Date? = null,
    val reactions: Map<String, Long> = emptyMap(),
    val userReactions: Map<String, String> = emptyMap(),
    @JvmField val isPromoted: Boolean = false,
    val promotedUntil: Date? = null,
    val targetCity: String? = null,
    val targetState: String? = null
)

/** The signed-in user's entry in userReactions; null when he has not reacted or nobody is signed in. */
val Post.myReaction: ReactionType?
    get() = FirebaseAuth.getInstance().currentUser?.uid?.let { userReactions[it] }?.let { ReactionType.valueOf(it) }
