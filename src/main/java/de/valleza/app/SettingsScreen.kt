/*
 * Builds the settings screen, where each change copies the current PromptSettings with one or a
 * few fields replaced and hands the copy to the store or to an update callback. PromptControls
 * holds the reading-display controls and is reused here with camera options shown. SettingsScreen
 * adds quick profiles, tempo and remote options, backup export and import through the system
 * document pickers, and a confirmed reset to default settings. Two pieces of screen-local state
 * drive its dialogs: a pending notice message and a reset confirmation flag.
 */
package de.valleza.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Renders the reading-display controls for the given settings without holding any state itself.
 * Each slider, chip or switch calls update with s copied and one field changed, so the caller
 * decides where the new value goes. Slider labels truncate with toInt, so a width of 0.856 reads
 * 85 %, and the line spacing label follows the default locale's number format. When
 * allowCameraChanges is false, the quality chips and their note are left out and quality is never
 * changed here.
 */
@Composable
fun PromptControls(s: PromptSettings, update: (PromptSettings) -> Unit, allowCameraChanges: Boolean = true) {
    SettingSlider("Schriftgröße", s.fontSize, 18f..64f, "${s.fontSize.toInt()} sp") { update(s.copy(fontSize = it)) }
    SettingSlider("Zeilenabstand", s.lineSpacing, 1.1f..2f, "%.1f".format(s.lineSpacing)) { update(s.copy(lineSpacing = it)) }
    SettingSlider("Textbreite", s.width, 0.45f..1f, "${(s.width * 100).toInt()} %") { update(s.copy(width = it)) }
    SettingSlider("Fensterhöhe", s.panelHeight, 0.25f..0.8f, "${(s.panelHeight * 100).toInt()} %") { update(s.copy(panelHeight = it)) }
    SettingSlider("Hintergrund", s.opacity, 0.1f..1f, "${(s.opacity * 100).toInt()} %") { update(s.copy(opacity = it)) }
    Text("Textfarbe", color = Muted)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // A chip is selected only when the stored textColor equals its name exactly, so a value
        // outside these three leaves every chip unselected until one is tapped.
        listOf("Weiß", "Limette", "Warm").forEach { color ->
            FilterChip(selected = s.textColor == color, onClick = { update(s.copy(textColor = color)) }, label = { Text(color) })
        }
    }
    SettingSwitch("Lesemarkierung", "Orientierung am Anfang der aktuellen Zeile", s.guide) { update(s.copy(guide = it)) }
    SettingSwitch("Manuell weiterschalten", "Automatischen Textlauf ausschalten; Pfeiltaste zum Weiterblättern", s.stepMode) { update(s.copy(stepMode = it)) }
    SettingSwitch("Horizontal spiegeln", "Für Teleprompterglas; ändert nur die Textanzeige", s.mirrorX) { update(s.copy(mirrorX = it)) }
    SettingSwitch("Vertikal spiegeln", "Für alternative Spiegelaufbauten", s.mirrorY) { update(s.copy(mirrorY = it)) }
    SettingSwitch("Bildraster", "Drittellinien zur Bildgestaltung", s.grid) { update(s.copy(grid = it)) }
    Text("Start-Countdown", color = Muted)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The same rule applies to the countdown: any stored value other than 0, 3, 5 or 10 shows
        // no chip as selected.
        listOf(0, 3, 5, 10).forEach { seconds -> FilterChip(selected = s.countdown == seconds, onClick = { update(s.copy(countdown = seconds)) }, label = { Text("${seconds}s") }) }
    }
    if (allowCameraChanges) {
        Text("Bevorzugte Aufnahmequalität", color = Muted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The first element of each pair is what gets stored and the second is what the chip
            // shows, so tapping 1080p saves FHD.
            listOf("HD" to "720p", "FHD" to "1080p", "UHD" to "4K").forEach { (q, label) ->
                FilterChip(selected = s.quality == q, onClick = { update(s.copy(quality = q)) }, label = { Text(label) })
            }
        }
        Text("Das Studio zeigt die tatsächlich verfügbare Auflösung. Die Ausgabe richtet sich nach Kamera und Gerät.", color = Muted, fontSize = 12.sp)
    }
}

/**
 * Reads and writes settings through the store on every interaction. dataNotice and confirmReset
 * live in remember, so they survive recomposition but not a configuration change.
 */
@Composable
fun SettingsScreen(store: StudioStore) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var dataNotice by remember { mutableStateOf<String?>(null) }
    var confirmReset by remember { mutableStateOf(false) }
    // The picker returns a null uri when the user cancels, and then nothing runs. Otherwise the
    // backup runs in a coroutine tied to this composition, and any message it reports becomes
    // dataNotice, which opens the notice dialog.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch { runBackup(store, context, uri) { dataNotice = it } }
    }
    // Import works the same way as export: the chosen document goes to runRestore with the same
    // notice callback.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { runRestore(store, context, uri) { dataNotice = it } }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp), verticalArrangement = Arrangement.spacedBy(22.dp)) {
        Eyebrow("So arbeitest du am liebsten")
        SectionTitle("Dein Studio", "Allgemeine App- und Aufnahme-Einstellungen.")
        AppUpdateSettings()
        PanelCard(Modifier.fillMaxWidth()) {
            Text("Schnellprofile", style = MaterialTheme.typography.titleMedium)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each profile copies the current settings, so fields it doesn't name keep their
                // values. Interview turns both mirrors off, while Teleprompter sets only mirrorX
                // and leaves mirrorY as it was.
                CueButton({ store.updateSettings(store.settings.copy(fontSize = 30f, leading = 32f, width = 0.8f, mirrorX = false, mirrorY = false, panelHeight = 0.42f)) }) { Text("Interview") }
                CueButton({ store.updateSettings(store.settings.copy(fontSize = 44f, leading = 40f, lineSpacing = 1.5f, width = 0.9f)) }) { Text("Social") }
                CueButton({ store.updateSettings(store.settings.copy(fontSize = 38f, width = 0.85f, opacity = 1f, mirrorX = true)) }) { Text("Teleprompter") }
            }
            Text("Profile passen die Leseanzeige an. Kamera- und Mikrofoneinstellungen bleiben erhalten.", color = Muted, fontSize = 12.sp)
        }
        PanelCard {
            PromptControls(store.settings, UpdateSettingsFunction(store))
        }
        PanelCard {
            Text("Sprechtempo & Fernbedienung", style = MaterialTheme.typography.titleMedium)
            // wpm is stored as an Int, so the slider's float is truncated: 150.7 becomes 150.
            SettingSlider("Dauerschätzung", store.settings.wpm.toFloat(), 80f..220f, "${store.settings.wpm} Wörter/min") { store.updateSettings(store.settings.copy(wpm = it.toInt())) }
            Text("Dieses Tempo dient nur zur Schätzung der Skriptdauer. Die Scrollgeschwindigkeit stellst du im Studio ein.", color = Muted, fontSize = 12.sp)
            SettingSwitch("Tastensteuerung im Studio", "Bluetooth-Tastaturen und kompatible Fernbedienungen", store.settings.remote) { store.updateSettings(store.settings.copy(remote = it)) }
            Text(
                """Medien-Play / Kamerataste: Aufnahme starten oder stoppen
Leertaste: Text starten oder pausieren
Lautstärke + / −: Texttempo ändern
Pfeil rechts / links: Text vor oder zurück""",
                color = Muted,
                fontSize = 13.sp,
            )
        }
        PanelCard {
            Text("Deine Daten bleiben bei dir", style = MaterialTheme.typography.titleMedium)
            Text("Skripte und Videos liegen lokal im App-Speicher. Beim Deinstallieren werden diese Daten entfernt. Sichere wichtige Projekte und exportiere deine Videos vorher.", color = Muted)
            CueButton({ exportLauncher.launch("Cue-Studio-Skripte.json") }, Modifier.fillMaxWidth()) { Text("Skriptsicherung erstellen") }
            // The picker only offers documents whose type is JSON or plain text.
            CueButton({ importLauncher.launch(arrayOf("application/json", "text/plain")) }, Modifier.fillMaxWidth()) { Text("Sicherung importieren") }
        }
        TextButton({ confirmReset = true }) { Text("Einstellungen zurücksetzen") }
    }
    // This dialog is declared after the Column so it draws over the screen. Dismissing it or
    // pressing OK clears dataNotice, which removes the dialog.
    dataNotice?.let { message ->
        AlertDialog(
            onDismissRequest = { dataNotice = null },
            confirmButton = { TextButton({ dataNotice = null }) { Text("OK") } },
            title = { Text("Hinweis") },
            text = { Text(message) },
        )
    }
    // Confirming replaces all settings with a fresh PromptSettings(), so every field returns to
    // its default at once, and then closes the dialog. Dismissing or cancelling leaves the
    // settings unchanged.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            confirmButton = { TextButton({ store.updateSettings(PromptSettings()); confirmReset = false }) { Text("Zurücksetzen") } },
            dismissButton = { TextButton({ confirmReset = false }) { Text("Abbrechen") } },
            title = { Text("Einstellungen zurücksetzen?") },
            text = { Text("Alle Skripte, Einstellungen und Videos bleiben erhalten. Zurückgesetzt werden die Optionen auf der Willkommensseite, im Studio und unter Einstellungen – einschließlich Anzeige-, Spiegel-, Tempo-, Aufnahme-, Mikrofon- und Fernbedienungsoptionen. Diese Aktion kann nicht rückgängig gemacht werden.") },
        )
    }
}
