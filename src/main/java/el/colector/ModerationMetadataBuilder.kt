/*
 * Tags an upload's Storage metadata with its moderation ID under the custom key moderationId.
 */
package el.colector

import com.google.firebase.storage.StorageMetadata

class ModerationMetadataBuilder(private val moderationId: String) :
    (StorageMetadata.Builder) -> Unit {
    override fun invoke(builder: StorageMetadata.Builder) {
        builder.setCustomMetadata("moderationId", moderationId)
    }
}
