package el.colector

import el.colector.ui.main.MainMapEvent

/** 把进入游戏的事件交给 MainViewModel 处理。 */
private class NavigateToGameHandler(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // This handler changes no screen itself; it only sends the event.
        activity.mainViewModel.onEvent(MainMapEvent.NavigateToGame)
    }
}
