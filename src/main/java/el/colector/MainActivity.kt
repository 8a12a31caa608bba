package el.colector

import android.Manifest
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavHostController
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import dagger.hilt.android.AndroidEntryPoint
import el.colector.model.RouteInfo
import el.colector.model.UserRole
import el.colector.ui.auth.AuthViewModel
import el.colector.ui.main.MainMapEvent
import el.colector.ui.navigation.Screen
import el.colector.ui.passenger.map.privateride.viewmodel.PrivateRideRequestViewModel
import el.colector.ui.publictransport.RouteSearchViewModel
import el.colector.ui.theme.ColectorTheme
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * The app's only activity. Which setup screen or the main map is shown follows the user's document
 * users/{uid} (see [loadUserDataAndNavigate]); the screens themselves are drawn by
 * [MainActivityContent], and the routes of the NavHost drawn over them by [navGraphBuilder].
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    val auth: FirebaseAuth = FirebaseAuth.getInstance()
    val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
    lateinit var fusedLocationClient: FusedLocationProviderClient
    lateinit var navController: NavHostController

    // The four `by viewModels()` delegates, written out with their lambda classes.
    val mainViewModel: MainViewModel by ViewModelLazy(
        MainViewModel::class, MainViewModelStoreProducer(this), MainViewModelFactoryProducer(this),
        MainViewModelExtrasProducer(null, this)
    )
    val authViewModel: AuthViewModel by ViewModelLazy(
        AuthViewModel::class, AuthViewModelStoreProducer(this), AuthViewModelFactoryProducer(this),
        AuthViewModelExtrasProducer(null, this)
    )
    val routeSearchViewModel: RouteSearchViewModel by ViewModelLazy(
        RouteSearchViewModel::class, RouteSearchViewModelStoreProducer(this), RouteSearchViewModelFactoryProducer(this),
        RouteSearchViewModelExtrasProducer(null, this)
    )
    val privateRideViewModel: PrivateRideRequestViewModel by ViewModelLazy(
        PrivateRideRequestViewModel::class, PrivateRideRequestViewModelStoreProducer(this), PrivateRideRequestViewModelFactoryProducer(this),
        PrivateRideRequestViewModelExtrasProducer(null, this)
    )

    // Compose state: MainActivityContent reads these, so a change redraws it.
    @set:JvmName("assignCurrentScreen")
    var currentScreen: Screen by mutableStateOf(Screen.LoginRegister)
    var userRole: UserRole by mutableStateOf(UserRole.UNKNOWN)
    var driverType: String? by mutableStateOf(null)
    var publicDriverSubRole: String? by mutableStateOf(null)
    var masterIsApprovedByAdmin: Boolean by mutableStateOf(false)
    var profileComplete: Boolean by mutableStateOf(false)
    var userTypeSelectionComplete: Boolean by mutableStateOf(false)
    var hasCompletedInitialLocationSetup: Boolean by mutableStateOf(false)
    @set:JvmName("assignSelectedRouteForDriver")
    var _selectedRouteForDriver: RouteInfo? by mutableStateOf(null)
    var publicDriverSetupError: String? by mutableStateOf(null)
    /** Counts refused master setups; MainActivityContent keys the master setup form on it. */
    var masterSetupAttempt: Int by mutableStateOf(0)
    var previousScreenBeforeRouteSearchForDriver: Screen? = null

    private var authenticated by mutableStateOf(auth.currentUser != null)
    private var userDataLoading by mutableStateOf(auth.currentUser != null)

    /**
     * True while the user's data is being (re)loaded. Setting it true also loads users/{uid} once
     * the writes started with it are made (the load waits for the main thread's queue), unless it
     * is set false again first; MainActivityContent's effect starts the same load.
     */
    var isLoadingUserData: Boolean
        @JvmName("getLoadingUserDataFlag") get() = userDataLoading
        @JvmName("setLoadingUserDataFlag") set(value) {
            if (value && !userDataLoading) {
                lifecycleScope.launch(Dispatchers.Main) { if (userDataLoading) loadUserDataAndNavigate() }
            }
            userDataLoading = value
        }

    fun isLoadingUserData(): Boolean = isLoadingUserData
    fun setLoadingUserData(loading: Boolean) { isLoadingUserData = loading }
    fun setCurrentScreen(screen: Screen) { currentScreen = screen }
    fun set_selectedRouteForDriver(route: RouteInfo?) { _selectedRouteForDriver = route }
    fun isAuthenticated(): Boolean = authenticated

    private val locationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            mainViewModel.onEvent(
                MainMapEvent.PermissionsResult(
                    fineLocationGranted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true,
                    coarseLocationGranted = result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
                )
            )
        }

    // Signing in starts loading the user's data; signing out is handled by onAuthStateChanged.
    private val authStateListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
        val signedIn = firebaseAuth.currentUser != null
        if (signedIn != authenticated) {
            Log.d(TAG, "Estado de autenticación cambiado: autenticado=$signedIn")
            authenticated = signedIn
            if (signedIn) isLoadingUserData = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        auth.addAuthStateListener(authStateListener)

        lifecycleScope.launch { mainViewModel.uiEvent.collect(UiEventCollector(this@MainActivity)) }
        lifecycleScope.launch { mainViewModel.navigateToScreen.collect(NavigateToScreenCollector(this@MainActivity)) }
        val privateRideNavigationHandler = PrivateRideNavigationHandler(this)
        lifecycleScope.launch { mainViewModel.uiState.collect { privateRideNavigationHandler.handle(it) } }

        setContent {
            ColectorTheme {
                MainActivityContent(this)
            }
        }
    }

    override fun onDestroy() {
        auth.removeAuthStateListener(authStateListener)
        super.onDestroy()
    }

    /**
     * Reads users/{uid} and shows the next screen: role selection until a role is chosen, then the
     * role's setup screens until its profile is complete (a passenger also sets an initial
     * location), then Home. Ends the loading state.
     */
    suspend fun loadUserDataAndNavigate() {
        val userId = auth.currentUser?.uid
        if (userId == null) {
            currentScreen = Screen.LoginRegister
            isLoadingUserData = false
            return
        }
        try {
            val userDocument = firestore.collection("users").document(userId).get().await()
            userRole = UserRole.fromString(userDocument.getString("role"))
            driverType = userDocument.getString("driverType")
            publicDriverSubRole = userDocument.getString("publicDriverSubRole")
            masterIsApprovedByAdmin = userDocument.getBoolean("masterIsApprovedByAdmin") ?: false
            profileComplete = userDocument.getBoolean("profileComplete") ?: false
            userTypeSelectionComplete = userDocument.getBoolean("userTypeSelectionComplete") ?: false
            hasCompletedInitialLocationSetup = userDocument.getBoolean("hasCompletedInitialLocationSetup") ?: false
            currentScreen = when (userRole) {
                UserRole.PASSENGER -> when {
                    !profileComplete -> Screen.UserProfileSetup
                    !hasCompletedInitialLocationSetup -> Screen.InitialLocationSetup
                    else -> Screen.Home
                }
                UserRole.PRIVATE_DRIVER -> if (profileComplete) Screen.Home else Screen.PrivateDriverSetup
                UserRole.PUBLIC_DRIVER, UserRole.MASTER -> when {
                    profileComplete -> Screen.Home
                    publicDriverSubRole == "MASTER" -> Screen.PublicTransportMasterSetup
                    publicDriverSubRole == "ASSOCIATE" -> Screen.PublicTransportDriverSetup
                    else -> Screen.PublicDriverRoleSelection
                }
                UserRole.ADMIN -> Screen.Home
                UserRole.UNKNOWN -> Screen.RoleSelection
            }
            Log.d(TAG, "loadUserDataAndNavigate: rol=$userRole, perfilCompleto=$profileComplete -> ${currentScreen.route}")
        } catch (e: Exception) {
            Log.e(TAG, "loadUserDataAndNavigate: Error al cargar los datos del usuario", e)
            Toast.makeText(applicationContext, "Error al cargar tus datos: ${e.message}", Toast.LENGTH_LONG).show()
        }
        isLoadingUserData = false
    }

    /** Asks for fine and coarse location; the answer goes to MainViewModel as PermissionsResult. */
    fun requestLocationPermissions() {
        locationPermissionLauncher.launch(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        )
    }

    /** Registers the user through AuthViewModel, logging both outcomes; an error is shown on the auth screen. */
    fun registerUser(
        email: String,
        password: String,
        userRole: String,
        additionalProfileData: Map<String, Any?>,
        onAuthSuccess: () -> Unit
    ) {
        authViewModel.registerUser(
            email, password, userRole, additionalProfileData,
            AuthSuccessCallback(onAuthSuccess), AuthErrorCallback(authViewModel)
        )
    }

    /** Saves the private driver's profile and vehicle, then reloads the user's data. */
    fun savePrivateDriverProfile(driverProfileData: Map<String, Any>) {
        val userId = auth.currentUser?.uid ?: return
        isLoadingUserData = true
        val dataToSave = driverProfileData + mapOf(
            "role" to "PRIVATE_DRIVER",
            "driverType" to "PRIVATE",
            "profileComplete" to true,
            "userTypeSelectionComplete" to true
        )
        firestore.collection("users").document(userId).set(dataToSave, SetOptions.merge())
            .addOnSuccessListener { lifecycleScope.launch { savePrivateDriverProfileCoroutine() } }
            .addOnFailureListener { e ->
                Log.e(TAG, "savePrivateDriverProfile: Error al guardar el perfil", e)
                Toast.makeText(applicationContext, "Error al guardar el perfil: ${e.message}", Toast.LENGTH_LONG).show()
                isLoadingUserData = false
            }
    }

    /** Saves an associate public driver on the route picked through route search. */
    fun handlePublicTransportDriverSetup(driverDataFromScreen: Map<String, Any>) {
        val userId = auth.currentUser?.uid ?: return
        val finalSelectedRouteId = _selectedRouteForDriver?.id
        if (finalSelectedRouteId == null) {
            publicDriverSetupError = "Selecciona la ruta en la que trabajas."
            return
        }
        publicDriverSetupError = null
        isLoadingUserData = true
        val dataToSave = driverDataFromScreen + mapOf(
            "role" to "PUBLIC_DRIVER",
            "driverType" to "PUBLIC",
            "publicDriverSubRole" to "ASSOCIATE",
            "associatedRouteId" to finalSelectedRouteId,
            "profileComplete" to true,
            "userTypeSelectionComplete" to true,
            "hasCompletedInitialLocationSetup" to true
        )
        firestore.collection("users").document(userId).set(dataToSave, SetOptions.merge())
            .addOnSuccessListener(PublicTransportDriverSetupSaved(userId, finalSelectedRouteId, this))
            .addOnFailureListener { e ->
                Log.e(TAG, "handlePublicTransportDriverSetup: Error al guardar el perfil", e)
                publicDriverSetupError = "Error al guardar tu perfil: ${e.message}"
                isLoadingUserData = false
            }
    }

    /**
     * Saves a route master and his route in one batch (usuario y ruta). The administrator's key is
     * checked first: it must name an existing document of admin_keys; otherwise nothing is saved.
     */
    fun handlePublicTransportMasterSetup(masterProfileData: Map<String, Any>, adminKey: String) {
        val userId = auth.currentUser?.uid ?: return
        lifecycleScope.launch {
            try {
                val keyDocument = firestore.collection("admin_keys").document(adminKey).get().await()
                if (!keyDocument.exists()) {
                    Toast.makeText(applicationContext, "Clave de administrador inválida.", Toast.LENGTH_LONG).show()
                    // Nothing is saved; the setup form, locked once submitted, is shown anew.
                    masterSetupAttempt++
                    return@launch
                }
                isLoadingUserData = true
                val routeName = masterProfileData["master_routeName"]?.toString() ?: ""
                val routeCode = masterProfileData["master_routeCode"]?.toString() ?: ""
                val routeRef = firestore.collection("publicTransportRoutes").document()
                val userRef = firestore.collection("users").document(userId)
                firestore.runBatch { batch ->
                    batch.set(
                        routeRef, mapOf(
                            "routeName" to routeName,
                            "codigoRuta" to routeCode,
                            // What route search matches: the code in keywords, the name by prefix.
                            "keywords" to listOf(routeCode.lowercase(Locale.ROOT)),
                            "nameLowercase" to routeName.lowercase(Locale.ROOT),
                            "rif" to (masterProfileData["master_rif"] ?: ""),
                            "masterUid" to userId,
                            "creationDate" to FieldValue.serverTimestamp()
                        )
                    )
                    // Field by field, so the rest of the user's document stays as it is.
                    // The master_ keys are kept as given; the phone also fills the profile's own field.
                    (masterProfileData + mapOf(
                        "phoneNumber" to (masterProfileData["master_phoneNumber"] ?: ""),
                        "role" to "PUBLIC_DRIVER",
                        "driverType" to "PUBLIC",
                        "publicDriverSubRole" to "MASTER",
                        "masterIsApprovedByAdmin" to true,
                        "profileComplete" to true,
                        "userTypeSelectionComplete" to true,
                        "hasCompletedInitialLocationSetup" to true
                    )).forEach { (field, value) -> batch.update(userRef, field, value) }
                }.addOnSuccessListener(PublicTransportMasterSetupSaved(this@MainActivity))
                    .addOnFailureListener { e ->
                        Log.e(TAG, "handlePublicTransportMasterSetup: Error en el batch", e)
                        Toast.makeText(applicationContext, "Error al guardar: ${e.message}", Toast.LENGTH_LONG).show()
                        isLoadingUserData = false
                    }
            } catch (e: Exception) {
                Log.e(TAG, "handlePublicTransportMasterSetup: Error al verificar la clave", e)
                Toast.makeText(applicationContext, "Error al verificar la clave: ${e.message}", Toast.LENGTH_LONG).show()
                isLoadingUserData = false
                masterSetupAttempt++
            }
        }
    }

    companion object {
        private const val TAG = "MainActivityColector"
    }
}
