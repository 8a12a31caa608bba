package el.colector

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** 标记正在加载用户数据，并在 lifecycleScope 中加载数据后跳转页面。 */
internal class StartLoadingUserDataHandler(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Set before launching, so the flag is already true while loading runs.
        activity.isLoadingUserData = true
        activity.lifecycleScope.launch { activity.loadUserDataAndNavigate() }
    }
}
