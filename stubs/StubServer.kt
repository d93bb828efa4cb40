// Stand-in for the app's tf-app/v1 server, which cannot be had here: a small working replacement
// on 127.0.0.1 serving the endpoints that Api.kt calls, from the JSON files of its data folder.
// "{base}" in the data is replaced with the server's own address, and /files/ serves the data
// folder's files (placeholders for images, media and the update APK). Login codes, which the real
// server sends by SMS, are printed to its log.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class StubServer(private val data: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}"
    /** The address that the app's tf.api setting takes. */
    val api: String get() = "$base/tf-app/v1"
    val log = CopyOnWriteArrayList<String>()
    private val codes = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, String>()

    init {
        server.createContext("/tf-app/v1/") { ex -> answer(ex) { route(ex) } }
        server.createContext("/files/") { ex -> answer(ex) { file(ex) } }
    }

    fun start() = apply { server.start(); say("stub server at $base, data ${data.path}") }
    fun stop() = server.stop(0)

    private fun say(line: String) { log += line; println("[stub] $line") }

    private class Reply(val code: Int, val body: ByteArray)

    private fun json(code: Int, o: Any) = Reply(code, o.toString().toByteArray())
    private fun message(code: Int, text: String) = json(code, JSONObject().put("message", text))

    private fun answer(ex: HttpExchange, handle: () -> Reply) {
        val r = runCatching(handle).getOrElse { message(500, "خطای سرور: ${it.message}") }
        ex.sendResponseHeaders(r.code, r.body.size.toLong())
        ex.responseBody.use { out ->
            // Large files go out in pieces, at about the pace of a mobile network.
            for (at in r.body.indices step 64 * 1024) {
                out.write(r.body, at, minOf(64 * 1024, r.body.size - at))
                out.flush()
                if (r.body.size > 256 * 1024) Thread.sleep(20)
            }
        }
    }

    private fun read(name: String) = File(data, name).readText().replace("{base}", base)

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path.removePrefix("/tf-app/v1")
        val body = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }) else JSONObject()
        return when ("${ex.requestMethod} $path") {
            "GET /sessions", "GET /config", "GET /products", "GET /results" -> Reply(200, read("${path.drop(1)}.json").toByteArray())
            "GET /notices" -> {
                val since = ex.requestURI.query.orEmpty().substringAfter("since=", "0").substringBefore('&').toLongOrNull() ?: 0
                val all = JSONObject(read("notices.json")).getJSONArray("items")
                val items = JSONArray((0 until all.length()).map { all.getJSONObject(it) }.filter { it.getLong("id") > since })
                json(200, JSONObject().put("items", items))
            }
            "POST /auth/request" -> {
                val phone = body.optString("phone")
                if (phone.isBlank()) return message(400, "شماره موبایل را وارد کنید.")
                val code = (10000 + Random.nextInt(90000)).toString()
                codes[phone] = code
                say("login code for $phone: $code")
                json(200, JSONObject().put("ok", true))
            }
            "POST /auth/verify" -> {
                val phone = body.optString("phone")
                if (codes[phone] == null || codes[phone] != body.optString("code")) return message(400, "کد واردشده درست نیست.")
                codes.remove(phone)
                val token = UUID.randomUUID().toString()
                tokens[token] = phone
                say("verified $phone (${body.optString("first_name")} ${body.optString("last_name")})")
                json(200, JSONObject().put("token", token))
            }
            "POST /auth/login-link" -> {
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                if (token == null || !tokens.containsKey(token)) return message(401, "نشست شما منقضی شده است. دوباره وارد شوید.")
                json(200, JSONObject().put("url", "$base/site/${body.optString("slug")}/#comments?login=$token"))
            }
            "POST /ping" -> {
                say("ping device=${body.optString("device")} version=${body.optString("version")} seen=${body.optJSONArray("seen") ?: JSONArray()}")
                json(200, JSONObject().put("ok", true))
            }
            else -> message(404, "یافت نشد")
        }
    }

    private fun file(ex: HttpExchange): Reply {
        val f = File(File(data, "files"), ex.requestURI.path.removePrefix("/files/"))
        return if (f.isFile && f.parentFile == File(data, "files")) Reply(200, f.readBytes()) else message(404, "یافت نشد")
    }
}
