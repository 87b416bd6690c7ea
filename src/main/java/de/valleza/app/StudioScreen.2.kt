package de.valleza.app

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Getters and setters for the studio screen's delegated state, plus the countdown cancel and prompt reset.

fun getHook(hookDelegate: MutableState<VideoLayer>): VideoLayer {
    // Reads go through Compose state, so a composable calling this recomposes when the hook
    // changes.
    return hookDelegate.value
}

fun setHook(hookDelegate: MutableState<VideoLayer>, layer: VideoLayer) {
    hookDelegate.value = layer
}

fun getHookEnabled(hookEnabledDelegate: MutableState<Boolean>): Boolean {
    return hookEnabledDelegate.value
}

fun setHookEnabled(hookEnabledDelegate: MutableState<Boolean>, value: Boolean) {
    hookEnabledDelegate.value = value
}

/**
 * Takes a read-only State, so this file can read the latest hook but never set it.
 */
private fun getLatestHook(latestHookDelegate: State<VideoLayer>): VideoLayer {
    return latestHookDelegate.value
}

private fun getAutoSets(autoSetsDelegate: MutableState<List<AutoSet>>): List<AutoSet> {
    return autoSetsDelegate.value
}

private fun setAutoSets(autoSetsDelegate: MutableState<List<AutoSet>>, list: List<AutoSet>) {
    autoSetsDelegate.value = list
}

private fun getAutoTopic(autoTopicDelegate: MutableState<String>): String {
    return autoTopicDelegate.value
}

private fun setAutoTopic(autoTopicDelegate: MutableState<String>, value: String) {
    autoTopicDelegate.value = value
}

private fun getAutoDialog(autoDialogDelegate: MutableState<Boolean>): Boolean {
    return autoDialogDelegate.value
}

fun setAutoDialog(autoDialogDelegate: MutableState<Boolean>, value: Boolean) {
    autoDialogDelegate.value = value
}

private fun getAutoSyncStatus(autoSyncStatusDelegate: MutableState<String>): String {
    return autoSyncStatusDelegate.value
}

private fun setAutoSyncStatus(autoSyncStatusDelegate: MutableState<String>, value: String) {
    autoSyncStatusDelegate.value = value
}

private fun getAutoSyncing(autoSyncingDelegate: MutableState<Boolean>): Boolean {
    return autoSyncingDelegate.value
}

private fun setAutoSyncing(autoSyncingDelegate: MutableState<Boolean>, value: Boolean) {
    autoSyncingDelegate.value = value
}

/**
 * Uses longValue on MutableLongState, which keeps the value unboxed.
 */
fun getOverlayTime(overlayTimeDelegate: MutableLongState): Long {
    return overlayTimeDelegate.longValue
}

private fun setOverlayTime(overlayTimeDelegate: MutableLongState, value: Long) {
    overlayTimeDelegate.longValue = value
}

fun getPermitted(permittedDelegate: MutableState<Boolean>): Boolean {
    return permittedDelegate.value
}

private fun setPermitted(permittedDelegate: MutableState<Boolean>, value: Boolean) {
    permittedDelegate.value = value
}

private fun getSettingsOpen(settingsOpenDelegate: MutableState<Boolean>): Boolean {
    return settingsOpenDelegate.value
}

fun setSettingsOpen(settingsOpenDelegate: MutableState<Boolean>, value: Boolean) {
    settingsOpenDelegate.value = value
}

/**
 * Uses intValue on MutableIntState; no range is checked here, so callers keep the index within
 * bounds.
 */
private fun getSectionIndex(sectionIndexDelegate: MutableIntState): Int {
    return sectionIndexDelegate.intValue
}

private fun setSectionIndex(sectionIndexDelegate: MutableIntState, value: Int) {
    sectionIndexDelegate.intValue = value
}

fun getRunning(runningDelegate: MutableState<Boolean>): Boolean {
    return runningDelegate.value
}

fun setRunning(runningDelegate: MutableState<Boolean>, value: Boolean) {
    runningDelegate.value = value
}

/**
 * Null stands for no countdown in progress.
 */
fun getCountdown(countdownDelegate: MutableState<Int?>): Int? {
    return countdownDelegate.value
}

private fun setCountdown(countdownDelegate: MutableState<Int?>, value: Int?) {
    countdownDelegate.value = value
}

/**
 * Holds the job that cancelCountdown cancels; null when none is pending.
 */
private fun getCountdownJob(countdownJobDelegate: MutableState<Job?>): Job? {
    return countdownJobDelegate.value
}

private fun setCountdownJob(countdownJobDelegate: MutableState<Job?>, job: Job?) {
    countdownJobDelegate.value = job
}

private fun getConfirmExit(confirmExitDelegate: MutableState<Boolean>): Boolean {
    return confirmExitDelegate.value
}

private fun setConfirmExit(confirmExitDelegate: MutableState<Boolean>, value: Boolean) {
    confirmExitDelegate.value = value
}

fun getAudioTest(audioTestDelegate: MutableState<Boolean>): Boolean {
    return audioTestDelegate.value
}

private fun setAudioTest(audioTestDelegate: MutableState<Boolean>, value: Boolean) {
    audioTestDelegate.value = value
}

/**
 * No bounds are applied here; any limits on zoom and exposure have to be enforced by callers.
 */
private fun getZoom(zoomDelegate: MutableFloatState): Float {
    return zoomDelegate.floatValue
}

private fun setZoom(zoomDelegate: MutableFloatState, value: Float) {
    zoomDelegate.floatValue = value
}

private fun getExposure(exposureDelegate: MutableFloatState): Float {
    return exposureDelegate.floatValue
}

private fun setExposure(exposureDelegate: MutableFloatState, value: Float) {
    exposureDelegate.floatValue = value
}

fun getPromptX(promptXDelegate: MutableFloatState): Float {
    return promptXDelegate.floatValue
}

fun setPromptX(promptXDelegate: MutableFloatState, value: Float) {
    promptXDelegate.floatValue = value
}

fun getPromptY(promptYDelegate: MutableFloatState): Float {
    return promptYDelegate.floatValue
}

fun setPromptY(promptYDelegate: MutableFloatState, value: Float) {
    promptYDelegate.floatValue = value
}

fun cancelCountdown(
    countdownJobDelegate: MutableState<Job?>,
    countdownDelegate: MutableState<Int?>
) {
    // A null job means no countdown is pending, so there is nothing to cancel and the clears below
    // still run.
    val job = getCountdownJob(countdownJobDelegate)
    if (job != null) {
        // Cancel before dropping the reference; once the field is null, this job can no longer be
        // reached to stop it.
        job.cancel()
    }
    // Clearing the job keeps a later call from cancelling a job that has already finished.
    setCountdownJob(countdownJobDelegate, null)
    // A null countdown means no countdown is active, unlike zero, which is still a shown value.
    setCountdown(countdownDelegate, null)
}

// Stops the prompt and scrolls it back to the top.
fun resetPrompt(
    scope: CoroutineScope,
    runningDelegate: MutableState<Boolean>,
    scroll: ScrollState
) {
    // Running is cleared first, so the prompt is stopped before the scroll starts.
    setRunning(runningDelegate, false)
    // ScrollState.scrollTo suspends, so it has to run in a coroutine; this function returns before
    // the scroll has finished.
    scope.launch {
        // Zero is the top of the scroll range.
        scroll.scrollTo(0)
    }
}
