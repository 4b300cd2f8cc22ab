// Stands in for the app's HTTP servers, which this build cannot reach: one small https server on
// this machine. Point the app's server domain at it (platform.AppContext.setDomain(domain)); its
// key is the one javax.net.ssl.keyStore names (see pom.xml), and its behaviour follows
// local-server.json on the class path.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import javax.net.ssl.SSLContext
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Serves, by host (the first label of the name) and path:
 * - ml: POST /q_sky_mask (a multipart form with the photo as "file") makes a sky mask: white where
 *   a pixel is sky (blue its strongest channel, or near white), black elsewhere, a PNG of the
 *   photo's size; failed with "sky_not_found" when no pixel is sky. It answers the mask at once,
 *   or, when the request says queued=1 or the data file's "queue" is set, the task's JSON status,
 *   and then GET /q_sky_mask/{task}/{file} answers the status until it has been asked
 *   "polls_before_ready" times, then the mask; POST .../done forgets the task.
 * - ugc: POST /weather takes a report, a JSON object of strings with at least one field.
 * - api: GET /location?id= (either id form, "2643743" or "gn:2643743") or ?lat=&lon= (the nearest
 *   place) answers `{"location": {"server": record, "radar": ...}}` from the data's "locations";
 *   GET /search?q= the places whose name contains q; GET /stations?lat=&lon= the data's
 *   "stations", nearest first, each with its "distance" in km; GET /weather?location=[&station=]
 *   the data's "weather" of the station, else of the place, its "updateTime" its "age_minutes"
 *   before now.
 * - radar: GET /authorize/token?user=&password= answers a token for the data's "radar" user;
 *   GET /api/v1/capabilities, with that token, the data's capabilities.
 * - appdata: GET /{path} of an image (.png, .jpg) a small image of a colour made from the path.
 * Anything else is 404. [requests] lists what it was asked, [reports] the reports taken.
 */
class LocalServer private constructor(private val server: HttpsServer) {
    private class MaskTask(val fileId: String, val mask: ByteArray?, var polls: Int = 0)

    private val config = Json.parseToJsonElement(
        checkNotNull(javaClass.getResourceAsStream("/local-server.json")).use { it.readBytes().decodeToString() }
    ).jsonObject
    private val skyMask = config.getValue("sky_mask").jsonObject
    private val tasks = HashMap<Long, MaskTask>()
    private var nextTaskId = 1L

    val requests = CopyOnWriteArrayList<String>()
    val reports = CopyOnWriteArrayList<Map<String, String>>()

    /** The server domain to set for the app. */
    val domain: String
        get() = "localhost:${server.address.port}"

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").substringBefore('.')
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes()
        requests.add("${exchange.requestMethod} $host $path")
        val parts = path.split('/').drop(1)
        when {
            host == "ml" && exchange.requestMethod == "POST" && parts == listOf("q_sky_mask") -> upload(exchange, body)
            host == "ml" && parts.size == 3 && parts[0] == "q_sky_mask" -> poll(exchange, parts[1].toLong(), parts[2])
            host == "ml" && parts.size == 4 && parts[0] == "q_sky_mask" && parts[3] == "done" -> synchronized(tasks) {
                tasks.remove(parts[1].toLong())
                send(exchange, 200, "application/json", "{}".toByteArray())
            }
            host == "ugc" && exchange.requestMethod == "POST" && parts == listOf("weather") -> report(exchange, body)
            host == "api" && parts == listOf("location") -> location(exchange, query(exchange))
            host == "api" && parts == listOf("search") -> search(exchange, query(exchange))
            host == "api" && parts == listOf("stations") -> stations(exchange, query(exchange))
            host == "api" && parts == listOf("weather") -> weather(exchange, query(exchange))
            host == "radar" && parts == listOf("authorize", "token") -> token(exchange, query(exchange))
            host == "radar" && parts == listOf("api", "v1", "capabilities") -> capabilities(exchange)
            host == "appdata" && exchange.requestMethod == "GET" && path.substringAfterLast('.') in setOf("png", "jpg") -> appdata(exchange, path)
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun upload(exchange: HttpExchange, body: ByteArray) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val photo = readPart(body, boundary, "file") ?: return send(exchange, 400, "text/plain", "no file".toByteArray())
        val image = ImageIO.read(ByteArrayInputStream(photo)) ?: return send(exchange, 400, "text/plain", "not an image".toByteArray())
        val mask = makeMask(image)
        val queued = exchange.requestURI.query.orEmpty().split('&').contains("queued=1") || skyMask.getValue("queue").jsonPrimitive.boolean
        if (!queued && mask != null) return send(exchange, 200, "image/png", mask)
        val task = synchronized(tasks) {
            val id = nextTaskId++
            tasks[id] = MaskTask("f$id", mask)
            id
        }
        exchange.responseHeaders.add("X-Task-ID", task.toString())
        exchange.responseHeaders.add("X-File-ID", "f$task")
        sendStatus(exchange, task, "f$task", if (mask == null) "failed" else "queued")
    }

    private fun poll(exchange: HttpExchange, taskId: Long, fileId: String) {
        val task = synchronized(tasks) { tasks[taskId]?.takeIf { it.fileId == fileId }?.also { it.polls++ } }
        when {
            task == null -> send(exchange, 404, "text/plain", "no such task".toByteArray())
            task.mask == null -> sendStatus(exchange, taskId, fileId, "failed")
            task.polls <= skyMask.getValue("polls_before_ready").jsonPrimitive.long -> sendStatus(exchange, taskId, fileId, "processing")
            else -> {
                exchange.responseHeaders.add("X-Task-Processing-Time", processingTime().toString())
                send(exchange, 200, "image/png", task.mask)
            }
        }
    }

    private fun report(exchange: HttpExchange, body: ByteArray) {
        val fields = (runCatching { Json.parseToJsonElement(body.decodeToString()) }.getOrNull() as? JsonObject)
            ?.mapValues { (_, value) -> (value as? JsonPrimitive)?.takeIf { it.isString }?.content }
        if (fields.isNullOrEmpty() || fields.values.any { it == null }) return send(exchange, 400, "text/plain", "bad report".toByteArray())
        reports.add(fields.mapValues { it.value!! })
        send(exchange, 200, "application/json", "{\"id\":${reports.size}}".toByteArray())
    }

    private val locations get() = config.getValue("locations").jsonArray.map { it.jsonObject }
    private val radar get() = config.getValue("radar").jsonObject

    private fun location(exchange: HttpExchange, query: Map<String, String>) {
        val id = query["id"]
        val place = if (id != null) {
            locations.firstOrNull { bareId(it.string("id")) == bareId(id) }
        } else {
            val lat = query.getValue("lat").toDouble()
            val lon = query.getValue("lon").toDouble()
            locations.minByOrNull { distanceKm(lat, lon, it.string("latitude").toDouble(), it.string("longitude").toDouble()) }
        } ?: return send(exchange, 404, "text/plain", "no such place".toByteArray())
        val radar = JsonPrimitive(radar.getValue("countries").jsonArray.any { it.jsonPrimitive.content == place.string("path").substringBefore('/') })
        sendJson(exchange, JsonObject(mapOf("location" to JsonObject(mapOf("server" to place, "radar" to radar)))))
    }

    private fun search(exchange: HttpExchange, query: Map<String, String>) {
        val text = query["q"].orEmpty()
        sendJson(exchange, JsonObject(mapOf("location" to JsonArray(locations.filter { it.string("name").contains(text, ignoreCase = true) }))))
    }

    private fun stations(exchange: HttpExchange, query: Map<String, String>) {
        val lat = query.getValue("lat").toDouble()
        val lon = query.getValue("lon").toDouble()
        val stations = config.getValue("stations").jsonArray.map { it.jsonObject }
            .map { it to distanceKm(lat, lon, it.string("latitude").toDouble(), it.string("longitude").toDouble()) }
            .sortedBy { it.second }
            .map { (station, km) -> JsonObject(station + ("distance" to JsonPrimitive("%.1f".format(Locale.US, km)))) }
        sendJson(exchange, JsonObject(mapOf("station" to JsonArray(stations))))
    }

    private fun weather(exchange: HttpExchange, query: Map<String, String>) {
        val all = config.getValue("weather").jsonObject
        val data = query["station"]?.let { all[it] } ?: query["location"]?.let { all[bareId(it)] }
            ?: return send(exchange, 404, "text/plain", "no weather".toByteArray())
        val observed = System.currentTimeMillis() - data.jsonObject.getValue("age_minutes").jsonPrimitive.long * 60_000
        sendJson(exchange, JsonObject(mapOf("weather" to JsonObject(data.jsonObject - "age_minutes" + ("updateTime" to JsonPrimitive(observed))))))
    }

    private fun token(exchange: HttpExchange, query: Map<String, String>) {
        if (query["user"] != radar.string("user") || query["password"] != radar.string("password")) {
            return send(exchange, 401, "text/plain", "unauthorized".toByteArray())
        }
        sendJson(exchange, JsonObject(mapOf("access_token" to JsonPrimitive(TOKEN), "expires_in" to JsonPrimitive(3600))))
    }

    private fun capabilities(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $TOKEN") return send(exchange, 401, "text/plain", "unauthorized".toByteArray())
        sendJson(exchange, radar.getValue("capabilities").jsonObject)
    }

    private fun appdata(exchange: HttpExchange, path: String) {
        val image = BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 4) for (x in 0 until 4) image.setRGB(x, y, path.hashCode())
        val format = path.substringAfterLast('.')
        send(exchange, 200, if (format == "jpg") "image/jpeg" else "image/png", ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray())
    }

    private fun sendJson(exchange: HttpExchange, json: JsonObject) = send(exchange, 200, "application/json", json.toString().toByteArray())

    private fun processingTime(): Long = skyMask.getValue("estimated_processing_time_in_milliseconds").jsonPrimitive.long

    private fun sendStatus(exchange: HttpExchange, taskId: Long, fileId: String, status: String) {
        val error = if (status == "failed") ",\"error_code\":\"sky_not_found\"" else ""
        val json = "{\"task_id\":$taskId,\"file_id\":\"$fileId\",\"status\":\"$status\"," +
            "\"estimated_processing_time_in_milliseconds\":${processingTime()}$error}"
        send(exchange, 200, "application/json", json.toByteArray())
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        private const val TOKEN = "local-radar-token"

        private fun JsonObject.string(key: String): String = getValue(key).jsonPrimitive.content

        /** A GeoNames id without its "gn:" prefix. */
        private fun bareId(id: String): String = id.removePrefix("gn:")

        private fun query(exchange: HttpExchange): Map<String, String> =
            exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }

        /** The great-circle distance in km between two points in degrees. */
        private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
            return 2 * 6371.0 * asin(sqrt(h))
        }

        /** Starts a server on a free port of this machine. */
        fun start(): LocalServer {
            val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            https.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
            val server = LocalServer(https)
            https.createContext("/") { exchange -> exchange.use { server.handle(it) } }
            https.start()
            return server
        }

        /** The content of the form part [name] of a multipart [body]. */
        private fun readPart(body: ByteArray, boundary: String, name: String): ByteArray? {
            val text = String(body, Charsets.ISO_8859_1)
            for (part in text.split("--$boundary")) {
                val headerEnd = part.indexOf("\r\n\r\n")
                if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"$name\"")) continue
                return part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            }
            return null
        }

        /** The PNG sky mask of [image], or null when it has no sky. */
        private fun makeMask(image: BufferedImage): ByteArray? {
            val mask = BufferedImage(image.width, image.height, BufferedImage.TYPE_BYTE_GRAY)
            var sky = false
            for (y in 0 until image.height) for (x in 0 until image.width) {
                val rgb = image.getRGB(x, y)
                val r = rgb shr 16 and 0xff
                val g = rgb shr 8 and 0xff
                val b = rgb and 0xff
                if (b > r && b > g || minOf(r, g, b) > 220) {
                    mask.setRGB(x, y, 0xffffff)
                    sky = true
                }
            }
            if (!sky) return null
            return ByteArrayOutputStream().also { ImageIO.write(mask, "png", it) }.toByteArray()
        }
    }
}
