/*
 * TeamServerStub: stand-in for the team server (TEAM_URL in TeamScreen.kt) and the manager site
 * (ManagerWorkspace.kt), which can't be had here. A JDK HttpServer on 127.0.0.1, port 0, in memory:
 * it keeps what is posted and answers from what it holds.
 *
 * Start: `val team = TeamServerStub().start()`, then point the app at it with
 * `System.setProperty("valleza.teamUrl", team.url)` (and `"valleza.managerUrl", team.managerUrl`);
 * `team.stop()` at the end. Sign in as the /join page would: `val cookie = team.signIn("u1", "Ana")`
 * (status "approved", role "member" unless given) and `CookieManager.getInstance().setCookie(TEAM_URL, cookie)`;
 * `team.signOut(cookie)` makes the server refuse that session (401). Seed by adding JSONObject rows
 * to `scripts`, `projects`, `assets` (or `addAsset(row, bytes)`, ids must be 36-char UUIDs),
 * `creators`, `mediaFolders`, `notifications` ({id,title,body,time,read,projectId,actorId,actorName,
 * avatarVersion}); `delete(kind, id)` removes a project/script/asset/media-folder (with the media in
 * it) and lists it in "deleted";
 * `members[userId]` holds status/role/permissions/profile/avatar. What the app sent is kept in
 * `drafts`, `videos` (meta JSON; the video is also an asset row with its bytes in `files`),
 * `completed` (project ids) and `requests` ("METHOD /path?query").
 *
 * Endpoints: GET /join (signs in `joinAs`, sets the cookie); GET /manager (manager page);
 * GET /api/status, /api/team/status; GET|PUT /api/team/profile ({name, theme, folderColor}; a name
 * is required); GET|PUT /api/team/avatar[?userId=]; GET|POST /api/library; POST /api/library/delete
 * ({kind, id}: media needs the "media" right, projects and scripts "projects" or owning the project;
 * else 403 with an "error"); GET /api/assets/<id> (Range); GET|POST /api/notifications?channel=creator
 * [&offset=] (pages of `pageSize`); POST /api/creator-drafts; POST /api/projects/complete;
 * POST /api/videos (multipart: meta, file); GET /api/auto-overlays(/images/<id>).
 */
package de.valleza.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class TeamServerStub {
    class Member(val userId: String, var name: String, var status: String = "approved", var role: String = "member", var permissions: List<String> = emptyList()) {
        var theme = "System"; var folderColor = "turquoise"; var avatar: ByteArray? = null; var avatarVersion = ""
    }
    val members = ConcurrentHashMap<String, Member>()
    private val sessions = ConcurrentHashMap<String, String>()
    val scripts = CopyOnWriteArrayList<JSONObject>(); val projects = CopyOnWriteArrayList<JSONObject>()
    val assets = CopyOnWriteArrayList<JSONObject>(); val creators = CopyOnWriteArrayList<JSONObject>()
    val mediaFolders = CopyOnWriteArrayList<JSONObject>(); val deleted = CopyOnWriteArrayList<JSONObject>()
    val notifications = CopyOnWriteArrayList<JSONObject>()
    val files = ConcurrentHashMap<String, ByteArray>()
    val drafts = CopyOnWriteArrayList<JSONObject>(); val videos = CopyOnWriteArrayList<JSONObject>()
    val completed = CopyOnWriteArrayList<String>(); val requests = CopyOnWriteArrayList<String>()
    var autoOverlays = JSONObject().put("sets", JSONArray()); val overlayImages = ConcurrentHashMap<String, ByteArray>()
    var pageSize = 20
    var joinAs = "member-1"
    private var server: HttpServer? = null
    val url get() = "http://127.0.0.1:${server!!.address.port}"
    val managerUrl get() = "$url/manager"

    fun start(): TeamServerStub = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/") { handle(it) }; start() }
    }
    fun stop() { server?.stop(0); server = null }

    /** Creates (or updates) the member and a session for it; returns the cookie the join page would set. */
    fun signIn(userId: String, name: String = userId, status: String = "approved", role: String = "member", permissions: List<String> = emptyList()): String {
        members.getOrPut(userId) { Member(userId, name) }.also { it.name = name; it.status = status; it.role = role; it.permissions = permissions }
        val token = UUID.randomUUID().toString(); sessions[token] = userId
        return "session=$token"
    }
    fun signOut(cookie: String) { sessions.remove(cookie.substringAfter("session=").substringBefore(";")) }
    fun addAsset(row: JSONObject, bytes: ByteArray): JSONObject { files[row.getString("id")] = bytes; assets += row; return row }
    /** Removes a project, script, media folder or asset (a project with its scripts, each with its media) and lists it as deleted. */
    fun delete(kind: String, id: String) {
        when (kind) { "project" -> { projects.removeIf { it.optString("id") == id }; scripts.removeIf { it.optString("projectId") == id } }; "script" -> scripts.removeIf { it.optString("id") == id }; "media-folder" -> mediaFolders.removeIf { it.optString("id") == id }; else -> { assets.removeIf { it.optString("id") == id }; files.remove(id) } }
        val scope = mapOf("project" to "projectId", "script" to "scriptId", "media-folder" to "mediaFolderId")[kind]
        if (scope != null) assets.filter { it.optString(scope) == id }.forEach { delete("asset", it.getString("id")) }
        deleted += JSONObject().put("kind", kind).put("id", id)
    }

    /** Whether [user] may delete the item as the app decides it: media by "media", projects and scripts by "projects" or owning the project. */
    private fun mayDelete(user: Member, kind: String, id: String): Boolean {
        if (kind == "asset" || kind == "media-folder") return "media" in user.permissions
        val project = if (kind == "project") id else scripts.firstOrNull { it.optString("id") == id }?.optString("projectId")
        return "projects" in user.permissions || projects.any { it.optString("id") == project && it.optString("ownerUserId") == user.userId }
    }

    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json", val headers: Map<String, String> = emptyMap())
    private fun json(value: JSONObject, code: Int = 200) = Reply(code, value.toString().toByteArray())
    private fun error(code: Int, message: String) = json(JSONObject().put("error", message), code)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            synchronized(this) { route(exchange) }
        } catch (e: Exception) { error(400, e.toString()) }
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        exchange.close()
    }

    private fun route(x: HttpExchange): Reply {
        val method = x.requestMethod; val path = x.requestURI.path
        val query = x.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        requests += "$method $path" + (x.requestURI.rawQuery?.let { "?$it" } ?: "")
        val body = x.requestBody.readBytes()
        if (path == "/join") {
            val cookie = signIn(joinAs, members[joinAs]?.name ?: joinAs, members[joinAs]?.status ?: "approved", members[joinAs]?.role ?: "member", members[joinAs]?.permissions ?: emptyList())
            return Reply(200, "<html><body><h1>Angemeldet</h1></body></html>".toByteArray(), "text/html", mapOf("Set-Cookie" to "$cookie; Path=/"))
        }
        if (path == "/manager" || path.startsWith("/manager/")) return Reply(200, "<html><body><h1>Team-Verwaltung</h1></body></html>".toByteArray(), "text/html")
        // A cookie jar may send several session cookies (signed in twice): the newest valid one counts.
        val tokens = Regex("session=([^;\\s]+)").findAll(x.requestHeaders.getFirst("Cookie").orEmpty()).map { it.groupValues[1] }.toList()
        val token = tokens.lastOrNull { sessions.containsKey(it) } ?: tokens.firstOrNull()
        val user = token?.let { sessions[it] }?.let { members[it] }
        if (path == "/api/status" || path == "/api/team/status") {
            if (token == null) return json(JSONObject().put("status", "anonymous"))
            user ?: return error(401, "Sitzung abgelaufen. Bitte erneut anmelden.")
            return json(JSONObject().put("status", user.status).put("role", user.role).put("userId", user.userId).put("permissions", JSONArray(user.permissions)))
        }
        user ?: return error(401, "Bitte Team-Anmeldung prüfen.")
        when {
            path == "/api/team/profile" && method == "PUT" -> { val p = JSONObject(String(body)); if (p.optString("name").isBlank()) return error(400, "Bitte einen Namen angeben."); user.name = p.getString("name"); user.theme = p.optString("theme", user.theme); user.folderColor = p.optString("folderColor", user.folderColor); return json(JSONObject().put("ok", true)) }
            path == "/api/team/profile" -> return json(JSONObject().put("name", user.name).put("theme", user.theme).put("folderColor", user.folderColor).put("avatarVersion", user.avatarVersion))
            path == "/api/team/avatar" && method == "PUT" -> { user.avatar = body; user.avatarVersion = UUID.randomUUID().toString(); return json(JSONObject().put("avatarVersion", user.avatarVersion)) }
            path == "/api/team/avatar" -> return (members[query["userId"] ?: user.userId]?.avatar)?.let { Reply(200, it, "image/jpeg") } ?: error(404, "Kein Profilbild")
        }
        if (user.status != "approved") return error(403, "Team noch nicht freigegeben.")
        return when {
            path == "/api/library" && method == "POST" -> { val row = JSONObject(String(body)); val old = scripts.firstOrNull { it.optString("id") == row.optString("id") }; row.put("revision", (old?.optInt("revision") ?: 0) + 1).put("updatedBy", user.userId).put("updatedAt", System.currentTimeMillis()); scripts.removeIf { it.optString("id") == row.optString("id") }; scripts += row; json(row) }
            path == "/api/library/delete" && method == "POST" -> { val r = JSONObject(String(body)); val kind = r.getString("kind"); val id = r.getString("id"); if (!mayDelete(user, kind, id)) error(403, "Du darfst dies im Team nicht löschen.") else { delete(kind, id); json(JSONObject().put("ok", true)) } }
            path == "/api/library" -> json(JSONObject().put("userId", user.userId).put("scripts", JSONArray(scripts)).put("assets", JSONArray(assets)).put("projects", JSONArray(projects)).put("creators", JSONArray(creators)).put("deleted", JSONArray(deleted)).put("mediaFolders", JSONArray(mediaFolders)))
            path.startsWith("/api/assets/") -> asset(path.removePrefix("/api/assets/"), x.requestHeaders.getFirst("Range"))
            path == "/api/notifications" && method == "POST" -> { val request = JSONObject(String(body)); val ids = request.optJSONArray("ids")?.let { a -> List(a.length()) { a.getString(it) } }; mine(user).filter { request.optBoolean("all") || ids?.contains(it.optString("id")) == true }.forEach { it.put(if (request.getString("action") == "archive") "archived" else "read", true) }; json(JSONObject().put("ok", true)) }
            path == "/api/notifications" -> { val list = mine(user); val offset = query["offset"]?.toInt() ?: 0; json(JSONObject().put("items", JSONArray(list.drop(offset).take(pageSize))).put("unread", list.count { !it.optBoolean("read") }).put("total", list.size)) }
            path == "/api/creator-drafts" && method == "POST" -> draft(user, JSONObject(String(body)))
            path == "/api/projects/complete" && method == "POST" -> { val id = JSONObject(String(body)).getString("projectId"); completed += id; projects.firstOrNull { it.optString("id") == id }?.put("status", "complete"); json(JSONObject().put("ok", true)) }
            path == "/api/videos" && method == "POST" -> video(user, x.requestHeaders.getFirst("Content-Type").orEmpty(), body)
            path == "/api/auto-overlays" -> json(autoOverlays)
            path.startsWith("/api/auto-overlays/images/") -> overlayImages[path.substringAfterLast('/')]?.let { Reply(200, it, "image/png") } ?: error(404, "Nicht gefunden")
            else -> error(404, "Unbekannter Pfad")
        }
    }

    private fun mine(user: Member) = notifications.filter { !it.optBoolean("archived") && it.optString("userId").let { to -> to.isBlank() || to == user.userId } }

    private fun asset(id: String, range: String?): Reply {
        val bytes = files[id] ?: return error(404, "Medium nicht gefunden")
        val type = assets.firstOrNull { it.optString("id") == id }?.optString("mime")?.ifBlank { null } ?: "application/octet-stream"
        val match = range?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) } ?: return Reply(200, bytes, type)
        val from = match.groupValues[1].toInt(); val to = match.groupValues[2].toIntOrNull()?.coerceAtMost(bytes.size - 1) ?: (bytes.size - 1)
        return Reply(206, bytes.copyOfRange(from, to + 1), type, mapOf("Content-Range" to "bytes $from-$to/${bytes.size}"))
    }

    private fun draft(user: Member, draft: JSONObject): Reply {
        drafts += draft
        val id = draft.getString("id"); val projectId = draft.getString("projectId")
        val old = scripts.firstOrNull { it.optString("id") == id }
        if (old != null && old.optInt("revision") != draft.optInt("revision")) return error(409, "Das Skript wurde inzwischen im Team geändert.")
        if (projects.none { it.optString("id") == projectId }) projects += JSONObject().put("id", projectId).put("name", draft.optString("projectName")).put("person", user.name).put("ownerUserId", user.userId).put("updatedBy", user.userId).put("canEdit", true)
        val sequence = old?.optInt("sequence") ?: (scripts.count { it.optString("projectId") == projectId } + 1)
        val row = JSONObject(draft.toString()).put("revision", (old?.optInt("revision") ?: 0) + 1).put("sequence", sequence).put("person", user.name).put("status", old?.optString("status") ?: "Entwurf").put("updatedBy", user.userId).put("updatedAt", System.currentTimeMillis()).put("canEdit", true)
        scripts.removeIf { it.optString("id") == id }; scripts += row
        return json(JSONObject().put("revision", row.getInt("revision")).put("projectId", projectId).put("sequence", sequence))
    }

    private fun video(user: Member, type: String, body: ByteArray): Reply {
        val boundary = ("--" + type.substringAfter("boundary=", "").trim('"')).toByteArray(Charsets.ISO_8859_1)
        val text = String(body, Charsets.ISO_8859_1)
        val parts = text.split(String(boundary, Charsets.ISO_8859_1)).drop(1).dropLast(1).map { it.removePrefix("\r\n").removeSuffix("\r\n") }
        val meta = JSONObject(parts.first { it.contains("name=\"meta\"") }.substringAfter("\r\n\r\n").toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8))
        val file = parts.first { it.contains("name=\"file\"") }
        val name = Regex("filename=\"([^\"]*)\"").find(file)?.groupValues?.get(1) ?: "video.mp4"
        val id = meta.getString("id"); videos += meta
        files[id] = file.substringAfter("\r\n\r\n").toByteArray(Charsets.ISO_8859_1)
        assets.removeIf { it.optString("id") == id }
        assets += JSONObject(meta.toString()).put("name", name).put("mime", "video/mp4").put("creatorId", user.userId).put("creatorName", user.name).put("creator", user.name).put("source", "Video").put("durationSeconds", meta.optLong("durationMs") / 1000.0)
        return json(JSONObject().put("id", id))
    }
}
