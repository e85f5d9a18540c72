/*
 * Stand-in for the app's server, which is not part of the code and can't be had: a small JDK
 * com.sun.net.httpserver server on 127.0.0.1 (port chosen at start) serving the paths that
 * com.syvarix.syvarix.model.remote.RemoteApi declares, from what it stores in memory. It is no
 * library: LaunchApp and the tests start it and point the app's setting at it:
 *     System.setProperty("syvarix.api.url", LocalServer.start(configJson).url)
 *
 * Paths (JSON bodies and answers):
 *   GET  /config                 the device's config (SubscriptionInfo2), the JSON start was given
 *   POST /device                 {country}: registers the device, answers the config
 *   POST /trial                  trial activation: always refused, 403 {"status":"refused"}
 *   POST /license                {key}: licence-key activation: always refused, {"status":"refused"}
 *   GET|POST|PUT /profile        the profile card (BusinessCard)
 *   GET|POST|PUT /templates      the templates ({"template": "<patterns as JSON>"})
 *   POST /templates/generated    a JSON array of patterns, stored as the templates
 *   GET|POST|PUT /call-push-settings   the call-back push settings (CompanyInfo)
 *   GET|PUT /ignore-list         the device's blacklist and auto-replies (DeviceDataOnlyIgnoreList); PUT stores
 *   GET|PUT /user-data           all the user's data, the data backup's copy (DataTransferManager.UserData); PUT stores
 *   POST /support                {device_id, contact, text}: a support report, added to the chat
 *   GET  /chat[?before=id]       the last 20 chat messages (before id): {all_messages_count, last_messages}
 *   POST /chat                   {text}: the user's chat message, added to the chat; answers {status, chat}
 *   POST /status, /status/history, /crm/message, /crm/report, /whatsapp/check, /statistics,
 *        /statistics/permissions, /tutorials, /push/received, /push/pending, /subscriptions/google
 *                                recorded and answered with what was sent
 * GET of a document not stored yet and PUT of one not stored yet answer 404; POST stores it. Every
 * request body is kept, by path, for received(path).
 */
package com.syvarix.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class LocalServer private constructor(config: String) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val documents = HashMap<String, JsonElement>()
    private val requests = HashMap<String, MutableList<JsonElement>>()
    private val chat = ArrayList<JsonObject>()

    /** The base URL to give the app, e.g. http://127.0.0.1:40123/ */
    val url: String get() = "http://127.0.0.1:${http.address.port}/"

    init {
        documents["/config"] = JsonParser.parseString(config)
        http.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        http.start()
    }

    fun stop() = http.stop(0)

    /** The bodies received on a path, oldest first. */
    @Synchronized
    fun received(path: String): List<String> = requests[path].orEmpty().map { it.toString() }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val (code, answer) = try {
            val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text)
            if (exchange.requestMethod != "GET") requests.getOrPut(path) { ArrayList() }.add(body)
            answer(exchange.requestMethod, path, query, body)
        } catch (e: RuntimeException) {
            400 to message("bad request: ${e.message}")
        }
        val bytes = answer?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(method: String, path: String, query: Map<String, String>, body: JsonElement): Pair<Int, JsonElement?> =
        when ("$method $path") {
            "GET /config", "GET /profile", "GET /templates", "GET /call-push-settings", "GET /ignore-list", "GET /user-data" ->
                documents[path]?.let { 200 to it } ?: (404 to message("not found"))
            "POST /device" -> 200 to documents["/config"]
            "POST /trial" -> 403 to message("refused")
            "POST /license" -> 200 to message("refused")
            "POST /profile", "POST /templates", "POST /call-push-settings" -> store(path, body)
            "PUT /profile", "PUT /templates", "PUT /call-push-settings" ->
                if (path in documents) store(path, body) else 404 to message("not found")
            "PUT /ignore-list", "PUT /user-data" -> store(path, body)
            "POST /templates/generated" -> store("/templates", JsonObject().apply { addProperty("template", body.toString()) })
            "POST /support" -> {
                addToChat(body)
                200 to null
            }
            "GET /chat" -> 200 to history(chat.filter { it["id"].asInt < (query["before"]?.toInt() ?: Int.MAX_VALUE) })
            "POST /chat" -> {
                addToChat(body)
                200 to message("ok").apply { add("chat", history(chat)) }
            }
            in RECORDED.map { "POST $it" } -> 200 to body
            else -> 404 to message("no such path")
        }

    private fun addToChat(body: JsonElement) {
        val text = body.asJsonObject.get("text")?.asString.orEmpty()
        chat += JsonObject().apply {
            addProperty("id", chat.size + 1)
            addProperty("previous_message_id", chat.size)
            addProperty("type", 0)
            addProperty("long", System.currentTimeMillis())
            addProperty("message", text)
        }
    }

    private fun store(path: String, body: JsonElement): Pair<Int, JsonElement> {
        documents[path] = body
        return 200 to body
    }

    private fun history(messages: List<JsonObject>) = JsonObject().apply {
        addProperty("all_messages_count", chat.size)
        add("last_messages", JsonArray().apply { messages.takeLast(20).forEach { add(it) } })
    }

    private fun message(status: String) = JsonObject().apply { addProperty("status", status) }

    companion object {
        private val RECORDED = listOf(
            "/status", "/status/history", "/crm/message", "/crm/report", "/whatsapp/check", "/statistics",
            "/statistics/permissions", "/tutorials", "/push/received", "/push/pending", "/subscriptions/google"
        )

        /** Starts a server whose config (a SubscriptionInfo2 as JSON, a free user's) is [config]. */
        fun start(config: String) = LocalServer(config)
    }
}
