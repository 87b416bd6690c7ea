// Stand-in for the app update server (UPDATE_ORIGIN in AppUpdate.kt, setting "valleza.updateOrigin"):
// a JDK HttpServer on 127.0.0.1 that serves /latest.json, computed from the APK file it holds, and
// that file at /releases/<name>.apk. Fields let a test change what latest.json announces.
package de.valleza.app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest

class UpdateServerStub(var apk: ByteArray, var versionCode: Long, var versionName: String = "2.0") {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"
    val apkName get() = "Cue-Studio-$versionName.apk"
    /** Runs after the first half of the release file is sent, so a test can hold the download there. */
    var halfway: () -> Unit = {}
    /** Set to make latest.json announce something other than the file held. */
    var announcedUrl: String? = null; var announcedSha256: String? = null; var announcedSize: Long? = null

    init {
        server.createContext("/latest.json") { ex ->
            val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
            val body = """{"versionCode":$versionCode,"versionName":"$versionName","url":"${announcedUrl ?: "$url/releases/$apkName"}","sha256":"${announcedSha256 ?: sha}","size":${announcedSize ?: apk.size}}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.createContext("/releases/") { ex ->
            if (ex.requestURI.path != "/releases/$apkName") { ex.sendResponseHeaders(404, -1); ex.close(); return@createContext }
            val bytes = apk
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { out -> out.write(bytes, 0, bytes.size / 2); out.flush(); halfway(); out.write(bytes, bytes.size / 2, bytes.size - bytes.size / 2) }
        }
    }

    fun start() = apply { server.start(); System.setProperty("valleza.updateOrigin", url) }
    fun stop() = server.stop(0)
}
