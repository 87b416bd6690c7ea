/*
 * Hosts the app's Compose UI. The activity sets edge-to-edge system bars and composes ValleZaRoot,
 * which obtains the StudioStore and wraps StudioApp in its theme. Each first press of a key goes
 * to the optional remoteHandler, and keys it claims stay swallowed until their key-up. StudioApp
 * keeps navigation as local remembered state (ids of the open script, recording and take, plus
 * screen flags) and picks one screen per composition from those ids, falling back to a tabbed
 * Scaffold. Overlays for upload progress, the profile dialog and store errors are composed after
 * that choice, so they appear above it.
 */
package de.valleza.app

import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import android.app.Activity
import android.app.Application
import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.*
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    /**
     * Optional hook that sees each key's first press before the activity does; returning true
     * claims the key.
     */
    var remoteHandler: ((Int) -> Boolean)? = null
    /**
     * Key codes claimed by remoteHandler whose key-up has not arrived yet; onKeyUp removes each
     * entry again.
     */
    private val consumedKeys = mutableSetOf<Int>()

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // A key taken by the remote handler stays swallowed for its repeats and its key-up.
        if (event.repeatCount == 0 && remoteHandler?.invoke(keyCode) == true) {
            consumedKeys += keyCode
            return true
        }
        // Repeats (repeatCount above 0) never reach the handler; they are swallowed only when the
        // first press was claimed.
        if (keyCode in consumedKeys) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // remove returns true only for a claimed key, so the claim ends with its key-up and the
        // next press is offered to the handler again.
        if (consumedKeys.remove(keyCode)) return true
        return super.onKeyUp(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Transparent status bar and a fixed dark navigation bar; StudioApp later switches icon
        // lightness per theme on every composition.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.rgb(16, 18, 16)),
        )
        setContent {
            ValleZaRoot()
        }
    }
}

/**
 * The if-chain below shows the first matching screen, so upload outranks publish, then the cutter,
 * then recording, then take review, then the script editor. Only when none match does the tabbed
 * Scaffold appear. Example: with takeId set and cutterOpen true, VideoEditor shows even if
 * editorId is also set.
 */
@Composable
fun StudioApp(store: StudioStore = viewModel()) {
  // Composed before the early return below, so it stays in composition in the manager branch as
  // well.
  TeamConnectionMonitor(store)
  if (store.managerOnly || store.needsRoleCheck) {
    ManagerWorkspace(store)
    return
  }
  // Plain remember: these flags reset on configuration change, while the rememberSaveable ones
  // survive it.
  var appUpdateAvailable by remember { mutableStateOf(false) }
  var profileOpen by remember { mutableStateOf(false) }
  var tab by rememberSaveable { mutableIntStateOf(0) }
  var selectedProject by rememberSaveable { mutableStateOf<String?>(null) }
  var favoriteTakes by rememberSaveable { mutableStateOf(false) }
  var createVideo by remember { mutableStateOf(false) }
  var editorId by rememberSaveable { mutableStateOf<String?>(null) }
  var recordId by rememberSaveable { mutableStateOf<String?>(null) }
  var recordCamera by rememberSaveable { mutableStateOf(true) }
  var takeId by rememberSaveable { mutableStateOf<String?>(null) }
  var cutterOpen by rememberSaveable { mutableStateOf(false) }
  var publishOpen by rememberSaveable { mutableStateOf(false) }
  var uploadOpen by rememberSaveable { mutableStateOf(false) }
  val snack = remember { SnackbarHostState() }
  // Clears every detail id and screen flag before switching tab; otherwise a leftover take or
  // editor branch would still win over the tab content.
  fun showRoot(index: Int) {
    editorId = null
    recordId = null
    takeId = null
    cutterOpen = false
    publishOpen = false
    uploadOpen = false
    selectedProject = null
    tab = index
  }
  // The sheet is composed next to whatever screen follows; its callbacks set editorId or recordId,
  // which the branch chain below then picks up.
  if (createVideo) {
    NewVideoSheet(
      store,
      { createVideo = false },
      { script ->
        editorId = script.id
      },
      { script ->
        recordCamera = true
        recordId = script.id
      },
    )
  }
  val problem = store.error
  // Keyed on the message, so a new non-null error starts a snackbar. Clearing store.error
  // afterwards lets the same text show again later. If the dialog at the end clears it first, the
  // key changes and this effect is cancelled.
  LaunchedEffect(problem) {
    problem?.let {
      snack.showSnackbar(it)
      store.error = null
    }
  }
  // Until the store is ready, a blank Ink surface is shown instead of any screen, since the
  // lookups below read store.scripts and store.takes.
  if (!store.ready) {
    Surface(Modifier.fillMaxSize(), color = Ink) {}
    return
  }
  // An id whose item is missing from the store resolves to null, so a removed script or take falls
  // through to the next branch.
  val recordSimulation = store.scripts.find { it.id == recordId }
  val currentScript = store.scripts.find { it.id == editorId }
  val currentTake = store.takes.find { it.id == takeId }
  val systemDark = isSystemInDarkTheme()
  // Die Kamerabedienung bleibt kontrastreich, ohne eine aktive globale Dark-Theme-Einstellung zu überschreiben.
  val studioDark = recordSimulation != null || store.themeMode == "Dunkel" || store.themeMode == "System" && systemDark
  val view = LocalView.current
  // Runs after each composition; studioDark true gives light bar icons. Because && binds tighter
  // than ||, "System" counts only with a dark system theme.
  SideEffect {
    // Skips the update when the view's context is not itself an Activity.
    val window = (view.context as? Activity)?.window ?: return@SideEffect
    val insetsController = WindowCompat.getInsetsController(window, view)
    insetsController.isAppearanceLightStatusBars = !studioDark
    insetsController.isAppearanceLightNavigationBars = !studioDark
  }
  // Sync is off on every detail screen and on tab 1, which shows TeamScreen.
  AutoTeamSync(
    store,
    enabled =
      recordSimulation == null &&
        currentScript == null &&
        currentTake == null &&
        tab != 1,
  )
  if (currentTake != null && uploadOpen) {
    TeamUploadScreen(
      take = currentTake,
      store = store,
      back = { uploadOpen = false },
      uploadFinished = {
        uploadOpen = false
        takeId = null
        tab = 1
      },
      openProjects = { showRoot(0) },
      openProfile = { showRoot(3) },
    )
  } else if (currentTake != null && publishOpen) {
    PublishScreen(currentTake, store) { publishOpen = false }
  } else if (currentTake != null && cutterOpen) {
    VideoEditor(
      currentTake,
      store,
      back = { cutterOpen = false },
      saved = {
        cutterOpen = false
        takeId = it.id
      },
    )
  } else if (recordSimulation != null && !store.canEditScript(recordSimulation)) {
    // A script the user may not edit opens in the editor with a no-op record callback instead of
    // the camera.
    EditorScreen(recordSimulation, store, back = { recordId = null }, record = {})
  } else if (recordSimulation != null) {
    // Recording always uses the dark cue theme, matching studioDark being forced above.
    CueTheme("Dunkel") {
      StudioScreen(
        recordSimulation,
        store,
        recordCamera,
        { recordId = null },
        {
          // A finished recording replaces the recording screen with the review of its new take.
          recordId = null
          takeId = it.id
        },
      )
    }
  } else if (currentTake != null) {
    TakeReview(
      take = currentTake,
      store,
      back = { takeId = null },
      recordAgain = {
        takeId = null
        // Neu aufnehmen nur, wenn das zugehörige Skript noch vorhanden ist.
        if (store.scripts.any { it.id == currentTake.scriptId }) {
          recordCamera = true
          recordId = currentTake.scriptId
        }
      },
      edit = { cutterOpen = true },
      publish = { publishOpen = true },
      uploadTeam = { uploadOpen = true },
      openProjects = { showRoot(0) },
      openProfile = { showRoot(3) },
    )
  } else if (currentScript != null) {
    EditorScreen(
      currentScript,
      store,
      {
        // Prefers the script's current projectId in the store, falling back to this composition's
        // copy; back then opens that project on tab 3.
        val project = store.scripts.find { it.id == currentScript.id }?.projectId ?: currentScript.projectId
        selectedProject = project
        editorId = null
        tab = 3
      },
      { camera ->
        recordCamera = camera
        recordId = currentScript.id
      },
    )
  } else {
    // The tab layout is blurred while the profile dialog is open.
    Scaffold(modifier = Modifier.blur(if (profileOpen) 18.dp else 0.dp), topBar = {
      Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The brand button that leads back home appears only off the home tab.
        if (tab != 0) {
          StudioHeaderBrand { showRoot(0) }
          VerticalDivider(Modifier.padding(horizontal = 8.dp).height(24.dp), color = Muted.copy(.22f))
        }
        // A tapped notification opens its project on tab 3.
        TeamNotifications(store) {
          selectedProject = it
          tab = 3
        }
        RefreshTeamButton(store) { snack.showSnackbar(it) }
        Spacer(Modifier.weight(1f))
        ProfileAvatar(store) { profileOpen = true }
      }
    }, bottomBar = { StudioNavigation(tab, {
      // Navigation-bar switches also reset the favorites filter, which showRoot leaves as it is.
      tab = it
      selectedProject = null
      favoriteTakes = false
    }, { createVideo = true }) }, snackbarHost = { SnackbarHost(snack) }, containerColor = Ink) { padding ->
      Box(Modifier.padding(padding).fillMaxSize()) {
        // Platz für die Update-Meldung am unteren Rand freihalten.
        Box(Modifier.fillMaxSize().padding(bottom = if (appUpdateAvailable) 86.dp else 0.dp)) {
          // Any index not listed, such as 2, falls to WorkflowProfile.
          when (tab) {
            // The emblem is drawn oversized, offset and clipped so only a faint corner shows
            // behind the home content.
            0 -> Box(Modifier.fillMaxSize().clipToBounds()) {
              Image(
                painterResource(R.drawable.cue_emblem),
                null,
                Modifier.align(Alignment.BottomEnd).offset(100.dp, 50.dp).requiredSize(390.dp).graphicsLayer { rotationZ = -14f },
                alpha = 0.055f,
              )
              // The first callback opens tab 3 with no project, the trailing lambda with the
              // chosen one.
              WorkflowHome(store, { selectedProject = null; tab = 3 }) {
                selectedProject = it
                tab = 3
              }
            }
            3 -> ProjectWorkflow(store, selectedProject, { editorId = it.id }, { script ->
              recordCamera = true
              recordId = script.id
            }, { takeId = it.id })
            1 -> TeamScreen(store, connectionOnly = false)
            4 -> TakesScreen(store, favoriteTakes) { takeId = it.id }
            5 -> MediaGallery(store)
            else -> WorkflowProfile(store)
          }
        }
        // The reported availability both reserves the bottom padding above and hides the team
        // invite on the home tab.
        Box(Modifier.align(Alignment.BottomEnd).padding(12.dp)) {
          AppUpdateSettings(
            badge = true,
            onAvailability = { appUpdateAvailable = it },
          )
          if (tab == 0 && !appUpdateAvailable) TeamInvite { tab = 1 }
        }
      }
    }
  }

  // The upload overlay is composed after the screen choice, so it covers whichever screen is
  // shown.
  if (store.delivery.state.active) {
    val delivery = store.delivery.state
    // Während längerer Uploads darf Android den Bildschirm nicht inmitten des Transfers abschalten.
    val window = LocalActivity.current?.window
    // Keyed on the window: the flag is added on entry and cleared when the delivery stops being
    // active, which removes this effect, or when the window changes.
    DisposableEffect(window) {
      window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
    // Lists the last three finished entries, followed by current.
    CueLoading(
      "${delivery.completed} von ${delivery.total} Videos hochgeladen",
      delivery.progress,
      delivery.finished.takeLast(3) + delivery.current,
      cancel = { store.delivery.cancel() },
    )
  }
  // login closes the dialog and jumps to tab 1.
  if (profileOpen) ProfileDialog(store, close = { profileOpen = false }, login = {
    profileOpen = false
    tab = 1
  })
  // Detail screens have no SnackbarHost, so there the error is also shown as a dialog; both
  // dismissing it and OK clear store.error.
  problem?.let {
    if (recordSimulation != null || currentScript != null || currentTake != null) {
      AlertDialog(
        onDismissRequest = { store.error = null },
        confirmButton = { TextButton({ store.error = null }) { Text("OK") } },
        title = { Text("Information") },
        text = { Text(it) },
      )
    }
  }
}

/**
 * The app's root: the activity's StudioStore, made for the activity's own Application (the default
 * factory keeps the first Application it was given), shown in the theme the store names.
 */
@Composable
fun ValleZaRoot() {
    val app = LocalContext.current.applicationContext as Application
    // The initializer runs only when no StudioStore exists yet for this owner.
    val store: StudioStore = viewModel { StudioStore(app) }
    CueTheme(store.themeMode) { StudioApp(store) }
}
