/*
 * Launches MainActivity and walks each onboarding branch by tapping the Spanish labels it shows,
 * then reads the users and publicTransportRoutes documents back from Firestore. Each test signs up
 * a fresh account, and its email, route names and codes carry a random six-character suffix so its
 * queries match only its own data. Screen changes are awaited by text through waitFor, with a
 * five-second limit, and waitForMainMap also checks the activity's currentScreen. Two tests write
 * the user document in advance so they start on a driver setup screen, and they check that each
 * refusal leaves nothing saved.
 */
package el.colector.onboarding

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import el.colector.MainActivity
import el.colector.data.repository.PublicTransportRepositoryImpl
import el.colector.ui.navigation.Screen
import el.colector.util.Result
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Each onboarding path, from a new account to the main map, through MainActivity. */
@RunWith(AndroidJUnit4::class)
class OnboardingTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val auth = FirebaseAuth.getInstance()
    private val firestore = FirebaseFirestore.getInstance()
    /**
     * The suffix is uppercased to match what the forms save: a code typed as "n$suffix" or
     * "x$suffix" comes back as N or X plus the suffix. Lowercase copies are made where a search or
     * keyword needs them.
     */
    private val suffix = UUID.randomUUID().toString().take(6).uppercase()

    /** A new account, signed in while MainActivity runs; with [userData] its document is already there. */
    private fun signUp(name: String, userData: Map<String, Any>? = null): String {
        // Signs out first so the activity sees a new user. The account-creation Task is not
        // awaited, and currentUser is read right after the call.
        auth.signOut()
        auth.createUserWithEmailAndPassword("$name-$suffix@colector.test", "secreta1")
        val uid = auth.currentUser!!.uid
        // The optional document lets a test start at a later step, because the activity picks the
        // setup screen from the role fields it finds.
        userData?.let { firestore.collection("users").document(uid).set(it) }
        return uid
    }

    /**
     * Waits up to five seconds for any node with this text. Using onAllNodes means no failure is
     * raised while the text is absent.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun scrollAndClick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun type(label: String, value: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(value)

    private fun userDocument(uid: String): DocumentSnapshot =
        runBlocking { firestore.collection("users").document(uid).get().await() }

    /**
     * The map is recognised by the "El Colector" title, then by currentScreen being Screen.Home
     * once recomposition has settled.
     */
    private fun waitForMainMap() {
        waitFor("El Colector")
        compose.waitForIdle()
        assertEquals(Screen.Home, compose.activity.currentScreen)
    }

    /**
     * Fills the associate's personal fields and ticks the one toggleable control; onNode fails if
     * there are none or several. The route code uses performTextReplacement, which overwrites
     * whatever the field already holds.
     */
    private fun fillAssociateForm(routeCode: String? = null) {
        type("Nombre*", "Luis")
        type("Apellido*", "Pérez")
        type("Teléfono*", "04161234567")
        type("Ciudad*", "Caracas")
        routeCode?.let { compose.onNodeWithText("Código de la ruta*").performScrollTo().performTextReplacement(it) }
        compose.onNode(isToggleable()).performScrollTo().performClick()
    }

    @After
    fun signOut() = auth.signOut()

    @Test
    fun passengerSetsHisProfileAndLocationThenReachesTheMap() {
        val uid = signUp("pasajero")
        waitFor("Pasajero")
        click("Pasajero")
        waitFor("Completa tu Perfil de Pasajero")
        type("Nombre Completo*", "Ana Díaz")
        type("Nombre de Usuario*", "anad")
        type("Teléfono*", "04141234567")
        type("Ciudad*", "Caracas")
        type("Zona/Barrio*", "Chacao")
        type("Número de Cédula*", "12345678")
        // A passenger passes through a location step with a "Continuar al mapa" button before the
        // map. The saved document must then carry hasCompletedInitialLocationSetup.
        scrollAndClick("GUARDAR Y CONTINUAR")
        waitFor("Continuar al mapa")
        click("Continuar al mapa")
        waitForMainMap()

        val user = userDocument(uid)
        assertEquals("PASSENGER", user.getString("role"))
        assertEquals("Ana Díaz", user.getString("nombreCompleto"))
        assertEquals(true, user.getBoolean("hasCompletedInitialLocationSetup"))
    }

    @Test
    fun privateDriverGivesHisVehicleDataThenReachesTheMap() {
        val uid = signUp("privado")
        waitFor("Conductor")
        click("Conductor")
        waitFor("Conductor privado (carro o moto)")
        click("Conductor privado (carro o moto)")
        waitFor("Completa tu Perfil de Conductor Privado")
        type("Nombre Completo", "Pedro Gil")
        type("Nombre de Usuario", "pgil")
        type("Número de Teléfono", "04241234567")
        type("Número de Cédula", "87654321")
        type("Ciudad", "Valencia")
        type("Zona Operativa Principal", "Norte")
        // The vehicle type is a dropdown opened by its placeholder text; choosing "Moto" is stored
        // as MOTORCYCLE.
        scrollAndClick("Selecciona Tipo de Vehículo")
        click("Moto")
        type("Marca del Vehículo", "Bera")
        type("Modelo del Vehículo", "SBR")
        // The plate is typed in lower case and must be stored as AB12CD.
        type("Placa del Vehículo", "ab12cd")
        type("Color Principal del Vehículo", "Rojo")
        type("Año del Vehículo (Ej. 2022)", "2021")
        scrollAndClick("GUARDAR Y CONTINUAR")
        waitForMainMap()

        // Saved under the profile's own field names.
        val user = userDocument(uid)
        assertEquals("PRIVATE_DRIVER", user.getString("role"))
        assertEquals("Pedro Gil", user.getString("nombreCompleto"))
        assertEquals("pgil", user.getString("nombreUsuario"))
        assertEquals("87654321", user.getString("numeroCedula"))
        assertEquals("Norte", user.getString("zona"))
        assertEquals("Valencia", user.getString("ciudad"))
        assertEquals("MOTORCYCLE", user.getString("privateVehicleType"))
        assertEquals("AB12CD", user.getString("vehiclePlate"))
    }

    @Test
    fun masterSetsUpHisRouteWithTheAdminKeyThenCreatesARouteThatSearchFinds() {
        val uid = signUp("master")
        // The administrator's key: only a test makes one.
        firestore.collection("admin_keys").document("clave-$suffix").set(mapOf("createdFor" to "test"))
        waitFor("Conductor")
        click("Conductor")
        waitFor("Transporte público")
        click("Transporte público")
        waitFor("Soy Master de una ruta")
        click("Soy Master de una ruta")
        waitFor("Configuración Perfil Maestro Transporte Público")
        type("Nombre de la Ruta *", "Petare Centro $suffix")
        type("Código de la Ruta *", "P$suffix")
        type("Número Telefónico Movilnet *", "04161112233")
        type("RIF de la Ruta *", "J-12345678-9")
        type("Nombre y Apellido Presidente *", "José Rojas")
        type("Identificación (Cédula) Presidente *", "11222333")
        // The key typed matches the id of the admin_keys document written above. The last test
        // shows that an id with no such document is refused.
        type("Clave de Administrador para Aprobar *", "clave-$suffix")
        scrollAndClick("Finalizar Configuración y Aprobar")
        waitForMainMap()
        // The Movilnet number from the form is saved as the user's phoneNumber.
        assertEquals("04161112233", userDocument(uid).getString("phoneNumber"))

        // Route creation is reached from the profile menu, which is found by its content
        // description.
        compose.onNodeWithContentDescription("Menú de perfil").performClick()
        waitFor("Crear ruta")
        click("Crear ruta")
        waitFor("Crear Nueva Ruta")
        // Typed in lower case; the stored codigoRuta must be upper case, "N$suffix".
        compose.onNodeWithText("Código Único de la Ruta").performTextInput("n$suffix")
        compose.onNodeWithText("Nombre Visible de la Ruta").performTextInput("Nueva Esparta $suffix")
        click("Guardar Ruta")
        waitForMainMap()

        // Both routes are his, and route search finds the created one by name and by code.
        val routes = runBlocking { firestore.collection("publicTransportRoutes").whereEqualTo("masterUid", uid).get().await() }
        assertEquals(setOf("P$suffix", "N$suffix"), routes.documents.map { it.getString("codigoRuta") }.toSet())
        val repository = PublicTransportRepositoryImpl(firestore)
        // A search by the lowercase name and a search by the code must each return only the
        // created route, not the one from setup.
        for (query in listOf("nueva esparta $suffix", "N$suffix")) {
            val found = runBlocking { repository.getPublicRoutes(query) } as Result.Success
            assertEquals(listOf("Nueva Esparta $suffix"), found.data.map { it.name })
        }
    }

    @Test
    fun associateFindsTheMastersRouteByNameAndSavesHisSetupWithItsCode() {
        // The master's route, with the fields its writers give it.
        val routeId = "ruta-$suffix"
        // keywords holds only the lowercase code, while the search below types the name, so the
        // match has to come from the name fields.
        firestore.collection("publicTransportRoutes").document(routeId).set(
            mapOf(
                "routeName" to "Catia Express $suffix", "codigoRuta" to "C$suffix", "masterUid" to "master-$suffix",
                "keywords" to listOf("c$suffix".lowercase()), "nameLowercase" to "catia express $suffix".lowercase()
            )
        )
        val uid = signUp("asociado")
        waitFor("Conductor")
        click("Conductor")
        waitFor("Transporte público")
        click("Transporte público")
        waitFor("Soy conductor asociado a una ruta")
        click("Soy conductor asociado a una ruta")
        waitFor("Buscar mi ruta")
        click("Buscar mi ruta")
        waitFor("Buscar Ruta")
        compose.onNodeWithText("Buscar por código o nombre de ruta").performTextInput("catia express ${suffix.lowercase()}")
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // the search waits 300 ms after typing
        waitFor("Catia Express $suffix")
        click("Catia Express $suffix")
        // The setup screen names the chosen route together with its code, which confirms the
        // selection carried over.
        waitFor("Ruta: Catia Express $suffix (C$suffix)")
        fillAssociateForm()
        scrollAndClick("GUARDAR Y CONTINUAR")
        waitForMainMap()

        val user = userDocument(uid)
        assertEquals("ASSOCIATE", user.getString("publicDriverSubRole"))
        // The associate is linked to the route by its document id, not by its code.
        assertEquals(routeId, user.getString("associatedRouteId"))
        assertEquals("Luis", user.getString("firstName"))
    }

    @Test
    fun associateSetupRefusesAnIncompleteFormAndAWrongRouteCode() {
        // With the role and subrole already set, the activity opens the associate setup screen
        // directly.
        val uid = signUp("asociado-errores", mapOf("role" to "PUBLIC_DRIVER", "publicDriverSubRole" to "ASSOCIATE"))
        waitFor("Conductor de Transporte Público")

        // Saving the empty form must show the required-fields message.
        scrollAndClick("GUARDAR Y CONTINUAR")
        waitFor("Todos los campos personales y el código de ruta son obligatorios.")

        // A code with no route behind it is refused, and the message shows the code uppercased.
        fillAssociateForm(routeCode = "x$suffix")
        scrollAndClick("GUARDAR Y CONTINUAR")
        waitFor("El código de ruta 'X$suffix' no existe.")

        // After both refusals the screen is unchanged and profileComplete is not true;
        // assertNotEquals also passes when the field is missing.
        assertEquals(Screen.PublicTransportDriverSetup, compose.activity.currentScreen)
        assertNotEquals(true, userDocument(uid).getBoolean("profileComplete"))
    }

    @Test
    fun masterSetupRefusesAKeyThatNoAdministratorMadeAndLetsHimTryAgain() {
        // Writing the MASTER subrole in advance makes the activity start on the master setup form.
        val uid = signUp("master-sin-clave", mapOf("role" to "PUBLIC_DRIVER", "publicDriverSubRole" to "MASTER"))
        waitFor("Configuración Perfil Maestro Transporte Público")
        type("Nombre de la Ruta *", "Sin Clave $suffix")
        type("Código de la Ruta *", "S$suffix")
        type("Número Telefónico Movilnet *", "04160000000")
        type("RIF de la Ruta *", "J-0")
        type("Nombre y Apellido Presidente *", "Nadie")
        type("Identificación (Cédula) Presidente *", "1")
        // No admin_keys document has this id.
        type("Clave de Administrador para Aprobar *", "inventada-$suffix")
        scrollAndClick("Finalizar Configuración y Aprobar")
        // The refusal arrives as a toast, read through ShadowToast.
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Clave de administrador inválida." }

        // The form is back, empty and enabled; nothing was saved.
        waitFor("Finalizar Configuración y Aprobar")
        // An enabled field shows that loading ended after the refusal.
        compose.onNodeWithText("Nombre de la Ruta *").assertIsEnabled()
        assertEquals(Screen.PublicTransportMasterSetup, compose.activity.currentScreen)
        assertNotEquals(true, userDocument(uid).getBoolean("profileComplete"))
        // No route was created under this master's uid.
        val routes = runBlocking { firestore.collection("publicTransportRoutes").whereEqualTo("masterUid", uid).get().await() }
        assertTrue(routes.isEmpty)
    }
}
