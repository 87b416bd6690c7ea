/*
 * Holds the built-in German script texts: one welcome script and an ordered map from template
 * title to script body. In the bodies, lines starting with "# " head sections, and bracketed lines
 * hold cues such as "[Kurze Pause]".
 */
package de.valleza.app

object Templates {
    val welcome = "# Einstieg\nWillkommen in Cue Studio. Dein nächstes Video beginnt hier.\n\n# Deine Geschichte\nSchau entspannt in die Kamera. Lass dir Zeit und sprich so, wie du mit einem Menschen sprechen würdest.\n\n[Kurze Pause]\nDu kannst das Tempo, die Schrift und die Textbreite jederzeit anpassen. Der Text bleibt nur auf deinem Bildschirm. Im Video bist allein du zu sehen.\n\n# Abschluss\nEin guter Take beginnt nicht mit Perfektion. Sondern mit einem Klick auf Aufnahme."

    /**
     * linkedMapOf keeps insertion order, so iteration yields the titles as written here. "Leeres
     * Skript" maps to an empty body. These keys contain the words TemplateIcon matches on. "Drei
     * Einstiege testen" contains none of them, so it gets the lightbulb.
     */
    val items = linkedMapOf(
        "Leeres Skript" to "",
        "Reel · Wissen teilen" to "# Einstieg\nDiesen Fehler machen viele bei …\n\n# Erklärung\nDas Problem ist …\n\n# Beispiel\nEin konkretes Beispiel: …\n\n# Abschluss\nSpeichere dir das für später.",
        "Produkt vorstellen" to "# Einstieg\nDu suchst eine Lösung für …?\n\n# Produkt\n[Produkt in die Kamera halten]\nDas ist … Es hilft dir dabei, …\n\n# Detail\n[Detailaufnahme ergänzen]\nBesonders praktisch ist …\n\n# Abschluss\nAlle weiteren Informationen findest du …",
        "Drei Einstiege testen" to "# Einstieg A\nWusstest du, dass …?\n\n# Einstieg B\nBevor du …, schau dir das an.\n\n# Einstieg C\nDrei Dinge, die ich gerne früher gewusst hätte.\n\n# Hauptteil\nErstens …\nZweitens …\nDrittens …\n\n# Abschluss\nWelche Erfahrung hast du gemacht?",
        "YouTube · Erklärung" to "# Einstieg\nHeute zeige ich dir, wie …\n\n# Überblick\nWir gehen das in drei Schritten durch.\n\n# Schritt 1\nZuerst …\n\n# Schritt 2\nAls Nächstes …\n\n# Schritt 3\nZum Schluss …\n\n# Fazit\nJetzt weißt du, wie …"
    )
}
