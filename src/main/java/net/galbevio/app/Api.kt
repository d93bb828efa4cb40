/*
 * Sends JSON requests to a REST server and returns the raw response bodies as strings, leaving
 * parsing to the callers. Every public method goes through call. It builds the URL from the tf.api
 * property or BASE plus the path, adds a bearer token when one is given, and writes the JSON body.
 * A status of 400 or above becomes an Exception carrying the server's message. All calls block on
 * network I/O until the response is read.
 */
package net.galbevio.app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Thin client over the tf-app/v1 endpoints the Android app uses. */
object Api {
    // The tf.api system property, where set, points the client at another server.
    private const val BASE = "https://api.example/wp-json/tf-app/v1"

    /**
     * The base URL is read on every call, so setting tf.api at runtime redirects later requests;
     * timeouts are 15 s to connect and 20 s to read.
     */
    private fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): String {
        val conn = (URL((System.getProperty("tf.api") ?: BASE) + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15000
            readTimeout = 20000
            // A null token sends no Authorization header, as the auth and public GET endpoints do.
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // Kotlin's toByteArray encodes UTF-8, matching the JSON content type.
                outputStream.use { it.write(body.toString().toByteArray()) }
            }
        }
        // Reading responseCode sends the request and blocks; codes below 400, redirects included,
        // are read from inputStream.
        val code = conn.responseCode
        val stream = if (code < 400) conn.inputStream else conn.errorStream
        // errorStream is null when the error has no body.
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (code >= 400) {
            // runCatching covers a non-JSON body or a missing message field, falling back to the
            // fixed text.
            val msg = runCatching { JSONObject(text).getString("message") }.getOrDefault("خطا در ارتباط با سرور")
            throw Exception(msg)
        }
        return text
    }

    fun requestCode(phone: String) {
        call("POST", "/auth/request", JSONObject().put("phone", phone))
    }

    /**
     * The token comes only from the response's token field; a response without it throws
     * JSONException.
     */
    fun verify(phone: String, code: String, first: String, last: String): String =
        JSONObject(
            call(
                "POST", "/auth/verify",
                JSONObject().put("phone", phone).put("code", code)
                    .put("first_name", first).put("last_name", last)
            )
        ).getString("token")

    fun loginLink(token: String, slug: String): String =
        JSONObject(call("POST", "/auth/login-link", JSONObject().put("slug", slug), token))
            .getString("url")

    fun sessionsRaw() = call("GET", "/sessions")

    fun configRaw() = call("GET", "/config")
    fun productsRaw() = call("GET", "/products")

    fun resultsRaw(): String = call("GET", "/results")

    /**
     * since is a Long, so it goes into the query without escaping.
     */
    fun noticesRaw(since: Long): String =
        call("GET", "/notices?since=$since")

    /** Heartbeat reporting the device, app version and the notice ids in [seen]. */
    fun ping(device: String, version: String, token: String?, seen: List<Long> = emptyList()) {
        // The seen ids are sent as a JSON array, empty by default.
        call(
            "POST", "/ping",
            JSONObject()
                .put("device", device)
                .put("version", version)
                .put("seen", JSONArray(seen)),
            token
        )
    }
}
