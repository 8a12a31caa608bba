package el.colector

internal class OpenAboutColectorCallback(private val mainActivity: MainActivity) :
    Function0<Unit> {
    override fun invoke() {
        // Uses the navController graph, unlike the callbacks that set Screen state.
        mainActivity.navController.navigate("about_colector_screen")
    }
}
