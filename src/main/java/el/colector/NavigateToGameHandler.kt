package el.colector

import el.colector.ui.main.MainMapEvent

/** Hands the event of entering the game to MainViewModel. */
private class NavigateToGameHandler(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // This handler changes no screen itself; it only sends the event.
        activity.mainViewModel.onEvent(MainMapEvent.NavigateToGame)
    }
}
