package el.colector

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** Marks the user's data as loading, then loads it in lifecycleScope and navigates. */
internal class StartLoadingUserDataHandler(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Set before launching, so the flag is already true while loading runs.
        activity.isLoadingUserData = true
        activity.lifecycleScope.launch { activity.loadUserDataAndNavigate() }
    }
}
