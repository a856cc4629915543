/*
 * Stand-in for the ElriFen profile server (the back end of the com.elrifen client), for tests and
 * examples on a loopback port. It speaks the client's protocol: a POST of a JSON array of commands
 * ({id, name, parameters, data}) to /api/v2/request, answered with a JSON array of objects carrying
 * the same ids. It keeps each profile's properties, events and timeline events in memory and
 * answers from them. The profile comes from the client's cookie "ef_profile_<domainGroupId>" (or
 * the "profile" query parameter); getProfile with forceCreate makes a new one.
 */
package elrifenserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class ElriFenServer(val domainGroupId: String = "dg-" + System.nanoTime()) {

    class RecordedEvent(val type: String, val interactionId: String?, val parameters: Map<String, List<String>>)

    class Profile(val id: String) {
        val properties = LinkedHashMap<String, MutableList<String>>()
        val events = ArrayList<RecordedEvent>()
        val timeline = ArrayList<RecordedEvent>()
    }

    companion object {
        const val PATH = "/api/v2/request"
        const val COOKIE_PREFIX = "ef_profile_"
    }

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val profiles = LinkedHashMap<String, Profile>()
    private val interactions = LinkedHashMap<String, MutableList<JsonObject>>()
    private val segments = ArrayList<JsonObject>()
    private var nextProfile = 0

    /** Every command name received, in order. */
    val commandLog = ArrayList<String>()

    /** While false the server answers 410 Gone: this API version is no longer supported. */
    @Volatile
    var apiSupported = true

    val zoneId = "zone-1"

    /** The host setting that points a client at this server. */
    val hostName: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    fun profile(id: String): Profile? = profiles[id]

    @Synchronized
    fun profiles(): List<Profile> = profiles.values.toList()

    /** Interactions (JSON objects as the client reads them) answered to events of this type. */
    @Synchronized
    fun addInteraction(eventType: String, interactionJson: String) {
        interactions.getOrPut(eventType.uppercase()) { ArrayList() }
            .add(JsonParser.parseString(interactionJson).asJsonObject)
    }

    @Synchronized
    fun addSegment(segmentJson: String) {
        segments.add(JsonParser.parseString(segmentJson).asJsonObject)
    }

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST" || exchange.requestURI.path != PATH) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        if (!apiSupported) {
            exchange.sendResponseHeaders(410, -1)
            return
        }
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val cookie = (exchange.requestHeaders["Cookie"] ?: emptyList()).flatMap { it.split(";") }
            .map { it.trim() }.firstOrNull { it.startsWith("$COOKIE_PREFIX$domainGroupId=") }
            ?.substringAfter("=")
        val commands = try {
            JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonArray
        } catch (e: Exception) {
            exchange.sendResponseHeaders(400, -1)
            return
        }
        val answers = synchronized(this) {
            var current = profiles[query["profile"] ?: cookie ?: ""]
            val answers = JsonArray()
            for (element in commands) {
                val command = element.asJsonObject
                val name = command.get("name").asString
                commandLog.add(name)
                val answer = JsonObject()
                answer.addProperty("id", command.get("id").asString)
                val parameters = values(command.getAsJsonObject("parameters"))
                if (name == "getProfile") {
                    if (current == null && parameters["forceCreate"]?.firstOrNull() == "true") {
                        current = Profile("profile-${++nextProfile}").also { profiles[it.id] = it }
                    }
                    current?.let { answer.addProperty("profileId", it.id) }
                    answer.addProperty("zoneId", zoneId)
                    answer.add("result", JsonObject().apply { addProperty("domainGroupId", domainGroupId) })
                } else if (name == "createTimelineEvent") {
                    val target = profiles[parameters["profile"]?.firstOrNull() ?: ""]
                    if (target == null) answer.addProperty("error", "unknown profile")
                    else target.timeline.add(RecordedEvent(parameters["type"]!!.first(), parameters["eventSource"]?.firstOrNull(), parameters))
                } else if (current == null) {
                    answer.addProperty("error", "no profile")
                } else {
                    answer(current, name, parameters, command.getAsJsonObject("data"), answer)
                }
                answers.add(answer)
            }
            answers
        }
        val bytes = answers.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun answer(profile: Profile, name: String, parameters: Map<String, List<String>>, data: JsonObject?, answer: JsonObject) {
        val written = values(data?.getAsJsonObject("properties"))
        when (name) {
            "getProperties" -> {
                val wanted = parameters["property"]
                val properties = profile.properties.filterKeys { wanted == null || it in wanted }
                answer.add("result", JsonObject().apply { add("properties", Gson().toJsonTree(properties)) })
            }
            "setProperties" -> written.forEach { (key, v) -> profile.properties[key] = v.toMutableList() }
            "addProperties" -> written.forEach { (key, v) -> profile.properties.getOrPut(key) { ArrayList() }.addAll(v) }
            "incrementProperties" -> written.forEach { (key, v) ->
                val old = profile.properties[key]?.firstOrNull() ?: "0"
                val sum = if (old.toLongOrNull() != null && v.first().toLongOrNull() != null) {
                    (old.toLong() + v.first().toLong()).toString()
                } else {
                    (old.toDouble() + v.first().toDouble()).toString()
                }
                profile.properties[key] = mutableListOf(sum)
            }
            "createEvent" -> {
                val type = parameters["type"]?.firstOrNull() ?: ""
                val interaction = parameters["interaction"]?.firstOrNull()
                profile.events.add(RecordedEvent(type, interaction, parameters))
                if (interaction == null) {
                    val result = JsonObject()
                    result.add("interactions", JsonArray().apply { interactions[type.uppercase()]?.forEach { add(it) } })
                    result.add("connections", JsonArray())
                    result.add("segments", JsonArray().apply { segments.forEach { add(it) } })
                    answer.add("result", result)
                }
            }
            else -> answer.addProperty("error", "unknown command $name")
        }
    }

    private fun values(json: JsonObject?): Map<String, List<String>> =
        json?.entrySet()?.associate { (key, value: JsonElement) ->
            key to (if (value.isJsonArray) value.asJsonArray.map { it.asString } else listOf(value.asString))
        } ?: emptyMap()
}
