/*
 * Uploads a project's pending takes to the team server in one coroutine and exposes its progress
 * as Compose state. start checks role, team connection and targets, saves and flushes the affected
 * drafts, then feeds the take ids through uploadSequentially. Its send step builds JSON metadata
 * and streams each file via sendTeamVideo. A failed take only adds an error line, while cancel
 * ends the whole batch. Afterwards the team library is re-synced, a summary is written, and
 * finally clears active.
 */
package de.valleza.app

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import android.content.Context
import android.webkit.CookieManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * Works through ids in list order, passing each id's position as index. Cancellation is checked
 * before each id and rethrown from send, so it ends the loop. Any other exception goes to failed
 * and the loop moves on to the next id.
 */
suspend fun uploadSequentially(
    ids: List<String>,
    send: suspend (String, Int) -> Unit,
    failed: (String, Exception) -> Unit
) {
    ids.forEachIndexed { index, projectId ->
        currentCoroutineContext().ensureActive()
        try {
            send(projectId, index)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failed(projectId, error)
        }
    }
}

internal class ProjectUploadQueue(private val store:StudioStore,private val scope:CoroutineScope,private val context:Context){
 /**
  * Only this class writes the state, and every change replaces it with a copy so Compose sees a
  * new value.
  */
 var state by mutableStateOf(BatchUploadState()); private set
 private var job:Job?=null
 /**
  * A second call while a batch is active is ignored. Targets are fixed here, so takes added later
  * are not part of this batch.
  */
 fun start(projectId:String,mobile:Boolean){if(state.active)return;val targets=pendingProjectTakes(store,projectId).map{it.id};state=BatchUploadState(true,targets.size,current="Upload wird vorbereitet")
  job=scope.launch{val errors=mutableListOf<String>();var completedBytes=0L
  // These precondition failures skip the whole batch; the outer catch turns their text into the
  // state message.
  try{if(store.managerOnly||store.needsRoleCheck)throw IllegalArgumentException("Reine Verwalter nutzen die Verwaltung.");if(!store.teamConnected)throw IllegalArgumentException("Bitte zuerst mit deinem Team verbinden.");if(targets.isEmpty())throw IllegalArgumentException("Keine neuen Aufnahmen zum Hochladen.")
   // The take sizes are summed once for progress, and a take that no longer exists counts as 0
   // bytes. The session cookie is also read once and reused for every upload and the final sync.
   targets.forEach{takeId->store.takes.firstOrNull{it.id==takeId}?.let{take->store.scripts.firstOrNull{it.id==take.scriptId&&it.teamRevision==0}?.let(store::saveDraft)}};flushCreatorDrafts(store);val session=CookieManager.getInstance().getCookie(TEAM_URL).orEmpty();val totalBytes=targets.sumOf{takeId->store.takes.firstOrNull{it.id==takeId}?.let{store.takeFile(it).length()}?:0L}
   // Each check here throws, and failed records the error, so only that take is skipped. Progress
   // counts all bytes sent so far: with 50 MB done, 30 MB of the current file sent and 200 MB in
   // total, (80*100)/200 gives 40. It is capped at 99 until the summary step, and after a
   // successful upload the take's id is stored as true in the "team-uploads" preferences.
   uploadSequentially(targets,send={takeId,index->ensureActive();if(!mobile&&!isOnWifi(context))throw IllegalArgumentException("WLAN-Verbindung unterbrochen. Bitte später fortsetzen.");val take=store.takes.firstOrNull{it.id==takeId}?:throw IllegalStateException("Aufnahme nicht mehr vorhanden.");val script=store.scripts.firstOrNull{it.id==take.scriptId}?:throw IllegalStateException("Skript fehlt.");state=state.copy(current="Video ${index+1} von ${targets.size} · ${script.numberedTitle()}");if(take.renderPending)throw IllegalArgumentException("Bitte die Swipe-Hook zuerst im Editor fertigstellen.");if(script.teamRevision<=0||script.id in store.pendingDraftIds)throw IllegalArgumentException("Skript noch nicht im Team synchronisiert: ${store.draftSyncMessage}")
    val file=store.takeFile(take);val meta=JSONObject().put("id",teamUploadId(take)).put("title",take.title.take(200)).put("topic",script.title.take(100)).put("folder",script.folder).put("person",script.person).put("scriptId",script.id.removePrefix("team-")).put("caption",script.caption).put("status","Bereit für Metricool").put("size",file.length()).put("durationMs",take.durationMs).put("recordedAt",take.createdAt);sendTeamVideo(file,meta,session,{mobile||isOnWifi(context)},{sent->withContext(Dispatchers.Main){state=state.copy(progress=if(totalBytes>0)(((completedBytes+sent)*100)/totalBytes).toInt().coerceAtMost(99)else 0)}});context.getSharedPreferences("team-uploads",Context.MODE_PRIVATE).edit().putBoolean(teamUploadId(take),true).apply();completedBytes+=file.length();state=state.copy(completed=state.completed+1,finished=state.finished+"✓ Video ${index+1} fertig hochgeladen · ${script.numberedTitle()}")
   },failed={takeId,error->errors+="${store.takes.firstOrNull{it.id==takeId}?.title?:"Video"}: ${error.localizedMessage}"})
   // A failed sync leaves the uploads counted and only adds a note; cancellation still propagates.
   try{store.syncTeam(teamLibrary(session).getJSONArray("scripts"))}catch(error:CancellationException){throw error}catch(_:Exception){errors+="Statusabgleich wird beim nächsten Aktualisieren nachgeholt."}
   // Progress is set to 100 only when every target completed, otherwise it keeps the last value.
   state=state.copy(progress=if(state.completed==targets.size)100 else state.progress,message="${state.completed} von ${targets.size} Videos hochgeladen.${if(errors.isEmpty())""else"\n"+errors.joinToString("\n")}")
   // After a full success, active stays true for 1.2 s before finally clears it; cancel during
   // this wait yields the pause message.
   if(state.completed==targets.size)delay(1200)
  }catch(_:CancellationException){state=state.copy(message="Upload pausiert. ${state.completed} Videos sind bereits hochgeladen. Erneut tippen setzt die übrigen fort.")
  }catch(error:Exception){state=state.copy(message=error.localizedMessage?:"")}finally{state=state.copy(active=false)}}}
 /**
  * Cancelling makes the launched block write the pause message and then clear active.
  */
 fun cancel(){job?.cancel()}
}

/**
 * Sends one video with its metadata to the team server as multipart/form-data (part "meta" with
 * the JSON, part "file" with the bytes), reporting the bytes sent. Stops with an error once
 * allowed() turns false, for example when Wi-Fi is lost without consent to mobile data.
 */
suspend fun sendTeamVideo(file: File, meta: JSONObject, cookie: String, allowed: () -> Boolean, onProgress: suspend (Long) -> Unit) = withContext(Dispatchers.IO) {
 // A random boundary keeps the delimiter unique to this request. head holds the complete meta part
 // plus the header of the file part, and tail closes the body.
 val boundary="----cue-${UUID.randomUUID()}";val head=("--$boundary\r\nContent-Disposition: form-data; name=\"meta\"\r\nContent-Type: application/json\r\n\r\n$meta\r\n--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\nContent-Type: video/mp4\r\n\r\n").toByteArray();val tail="\r\n--$boundary--\r\n".toByteArray()
 // In fixed-length streaming mode the body is sent without buffering it all, so exactly head, file
 // and tail bytes must be written.
 val conn=teamRequest("/api/videos",cookie);conn.requestMethod="POST";conn.doOutput=true;conn.setRequestProperty("Content-Type","multipart/form-data; boundary=$boundary");conn.setFixedLengthStreamingMode(head.size+file.length()+tail.size)
 try{conn.outputStream.use{out->out.write(head);var sent=0L;val buffer=ByteArray(256*1024)
  // Each chunk of up to 256 KiB is checked for cancellation and allowed() before it is written, so
  // a lost connection stops at the next chunk. onProgress receives the bytes sent from this file
  // so far.
  file.inputStream().use{input->while(true){val read=input.read(buffer);if(read<0)break;ensureActive();if(!allowed())throw IllegalArgumentException("WLAN-Verbindung unterbrochen. Bitte später fortsetzen.");out.write(buffer,0,read);sent+=read;onProgress(sent)}}
  out.write(tail)}
  // Any status other than 200 throws IllegalArgumentException; otherwise the parsed response JSON
  // is the function's result.
  require(conn.responseCode==200){"Upload fehlgeschlagen (${conn.responseCode})."};JSONObject(conn.inputStream.bufferedReader().use{it.readText()})
 }finally{conn.disconnect()}
}
