/*
 * Shows the team management web page in a WebView and limits it to HTTPS pages and downloads on
 * the host of the configured manager address. Navigation and download requests are checked against
 * that host, and refused ones usually put a reason into blockedMessage, which opens a dialog. Each
 * finished page load starts a team status request in the composition's coroutine scope and reports
 * the result, or a lost connection, to the store. File uploads go through a system document picker
 * whose result is passed back to the WebView's pending callback. Disposal answers any open
 * callback, then stops and destroys the WebView.
 */
package de.valleza.app

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Adresse der Team-Verwaltung, die im WebView geladen wird.
 */
private val ManagerWorkspaceUrl get() = System.getProperty("valleza.managerUrl") ?: "https://manager.example"

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ManagerWorkspace(store: StudioStore) {
    val scope = rememberCoroutineScope()
    // Set once in the AndroidView factory so the back handler, the dialog's reload and disposal
    // can reach the same instance.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // A blank value means no dialog, so clearing it is how the dialog closes.
    var blockedMessage by remember { mutableStateOf("") }
    // Holds the WebView's upload callback between onShowFileChooser and the picker result; it must
    // be answered once and then dropped.
    var pendingFileCallback by remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val filePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        pendingFileCallback?.onReceiveValue(uris.takeIf { it.isNotEmpty() }?.toTypedArray())
        pendingFileCallback = null
    }

    // Fragt den Teamstatus neu ab; bei Fehlern gilt die Verbindung als getrennt.
    fun checkRole() {
        scope.launch {
            try {
                // Any exception but cancellation counts as a lost connection, including failures inside
                // applyTeamStatus itself.
                store.applyTeamStatus(profileRequest("/api/team/status"))
            } catch (e: CancellationException) {
                // Rethrown so that cancellation of the scope when this composable leaves is not
                // reported as a lost team connection.
                throw e
            } catch (e: Exception) {
                store.updateTeamConnection(false)
            }
        }
    }

    // This handler is always enabled, so back presses are consumed here and do nothing once the
    // WebView has no history left.
    BackHandler {
        if (webView?.canGoBack() == true) {
            webView?.goBack()
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            // Answers an unanswered upload callback with null before the WebView is destroyed.
            pendingFileCallback?.onReceiveValue(null)
            pendingFileCallback = null
            webView?.stopLoading()
            webView?.destroy()
            webView = null
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .testTag("manager-workspace"),
        contentAlignment = Alignment.TopStart,
    ) {
        // The factory runs once per composition of this view, so the WebView and its listeners are
        // set up a single time.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // File, content and mixed-content access are turned off so the page can only
                    // load HTTPS resources over the network.
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    CookieManager.getInstance().setAcceptCookie(true)

                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: android.webkit.WebResourceRequest,
                        ): Boolean {
                            // A target that cannot be parsed is cancelled without any message.
                            val target = runCatching { Uri.parse(request.url.toString()) }.getOrNull()
                                ?: return true
                            val allowedHost = Uri.parse(ManagerWorkspaceUrl).host
                            return if (target.scheme == "https" && target.host == allowedHost) {
                                // Returning false lets the WebView load the page itself.
                                false
                            } else {
                                blockedMessage = "Nur die freigegebene Team-Leitung darf aus Cue Studio erreicht werden."
                                true
                            }
                        }

                        override fun onPageFinished(view: WebView, url: String) {
                            // Runs after every finished page, so each navigation triggers a new
                            // status request.
                            checkRole()
                        }
                    }

                    webChromeClient = object : WebChromeClient() {
                        override fun onShowFileChooser(
                            view: WebView,
                            filePathCallback: ValueCallback<Array<Uri>>,
                            fileChooserParams: WebChromeClient.FileChooserParams,
                        ): Boolean {
                            // A still-open callback from an earlier chooser is answered with null
                            // before it is replaced, so none is left hanging.
                            pendingFileCallback?.onReceiveValue(null)
                            pendingFileCallback = filePathCallback
                            // Every file type is offered; the page's accept filter is not applied.
                            filePickerLauncher.launch(arrayOf("*/*"))
                            return true
                        }
                    }

                    setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
                        try {
                            val parsed = Uri.parse(url)
                            // A failed check throws with this text, which the catch block below
                            // shows in the dialog.
                            require(parsed.scheme == "https" && parsed.host == Uri.parse(ManagerWorkspaceUrl).host) {
                                "Dieser Download gehört nicht zur Team-Verwaltung."
                            }
                            val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
                                .replace(Regex("[\\\\/:*?\"<>|]"), "_")
                            val request = DownloadManager.Request(parsed)
                                .setTitle(filename)
                                .setMimeType(mimeType)
                                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(ManagerWorkspaceUrl).orEmpty())
                                .addRequestHeader("User-Agent", userAgent)
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            // From Android Q the file goes to the public Downloads folder, before
                            // that to the app's own external Downloads folder.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                            } else {
                                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, filename)
                            }
                            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                            manager.enqueue(request)
                        } catch (error: Exception) {
                            // Any failure, including the host check, is shown in the dialog, with
                            // a fallback text when the exception has no message.
                            blockedMessage = error.localizedMessage ?: "Download konnte nicht gestartet werden."
                        }
                    }

                    webView = this
                    loadUrl(ManagerWorkspaceUrl)
                }
            },
        )

        // Declared after the WebView, so the Box draws it on top, in the bottom right corner.
        AppUpdateSettings(
            true,
            Modifier
                .align(Alignment.BottomEnd)
                .padding(bottom = 96.dp, end = 12.dp),
        )

        // The button clears the message, requests the team status again and reloads the current
        // page.
        if (blockedMessage.isNotBlank()) {
            CueDialog(
                onClose = { blockedMessage = "" },
                content = {
                    Text(blockedMessage)
                    CueButton(
                        onClick = {
                            blockedMessage = ""
                            checkRole()
                            webView?.reload()
                        },
                    ) {
                        Text("In der Team-Verwaltung bleiben")
                    }
                },
            )
        }
    }
}
