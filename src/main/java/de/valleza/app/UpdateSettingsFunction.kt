/*
 * Exposes store.updateSettings as a function value taking PromptSettings.
 */
package de.valleza.app

internal class UpdateSettingsFunction(private val store: StudioStore) : (PromptSettings) -> Unit {
    override fun invoke(settings: PromptSettings) {
        store.updateSettings(settings)
    }
}
