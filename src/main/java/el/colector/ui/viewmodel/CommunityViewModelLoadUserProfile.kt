/*
 * Publishes a loaded profile, preferring a non-blank rawImage over its stored image URL.
 */
package el.colector.ui.viewmodel

import el.colector.model.UserProfile

internal fun CommunityViewModel.loadUserProfile(profile: UserProfile?, rawImage: String?) {
    // A null profile changes nothing.
    profile?.let {
        _userProfileState.value = it.copy(
            profileImageUrl = if (!rawImage.isNullOrBlank()) rawImage else it.profileImageUrl
        )
    }
}
