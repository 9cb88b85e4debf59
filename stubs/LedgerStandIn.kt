/*
 * Stand-in for the ledger server (the game's server behind HttpLedgerPort), for the tests and the
 * start example only: a plain HTTP server on 127.0.0.1 that answers every path HttpLedgerPort calls,
 * computing each answer from its own in-memory table and the requests it got, with plain methods for
 * what the back end's admin does. Every path but login needs a token it gave, else HTTP 401.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import robot.ledger.PendingSendPayload
import robot.ledger.TableSnapshot

class LedgerStandIn(private val username: String, private val password: String, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val table = TableSnapshot(shouldContinue = true)
    private val tokens = HashSet<String>()
    private var issued = 0
    /** chatUserId → (nick, stake total) for the current period. */
    private val stakes = LinkedHashMap<String, Pair<String, Int>>()
    var bindingGroupId = ""
        private set
    var packetNeedManual = false
        private set
    var claims = JSONArray()
        private set
    val backfills = HashMap<Int, JSONArray>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    fun table(): TableSnapshot = synchronized(this) { table.copy() }

    fun stakes(): Map<String, Int> = synchronized(this) { stakes.mapValues { it.value.second } }

    // region what the admin does

    fun seatBanker(playerNo: Int, nick: String, chatUserId: String, kind: String, amount: Int) = synchronized(this) {
        table.nextBankerPlayerNo = playerNo
        table.bankerNick = nick
        table.bankerChatUserId = chatUserId
        table.bankerKind = kind
        table.bankerAmount = amount
    }

    fun stopBetting() = synchronized(this) { table.phase = "await_signal" }

    /** Ends every session, so the robot's next call gets HTTP 401. */
    fun revokeTokens() = synchronized(this) { tokens.clear() }

    fun closeSoftware(closed: Boolean) = synchronized(this) { table.softwareClosed = closed }

    fun setPendingSend(imageUrl: String, kind: String) = synchronized(this) { table.pendingSend = PendingSendPayload(imageUrl, kind) }

    fun setFlags(shouldContinue: Boolean, paused: Boolean, halt: Boolean) = synchronized(this) {
        table.shouldContinue = shouldContinue
        table.paused = paused
        table.halt = halt
    }

    fun setTimes(betSeconds: Int, claimSeconds: Int, payPassword: String) = synchronized(this) {
        table.betSeconds = betSeconds
        table.claimSeconds = claimSeconds
        table.payPassword = payPassword
    }

    // endregion

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (http, reply) = synchronized(this) {
            if (path != "/api/robot/login" && token !in tokens) 401 to fail(2001, "unauthorized")
            else 200 to route("${exchange.requestMethod} $path", body)
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(http, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(call: String, body: JSONObject): JSONObject = when (call) {
        "POST /api/robot/login" ->
            if (body.optString("username") == username && body.optString("password") == password) ok(JSONObject().put("token", newToken()))
            else fail(1, "用户名或密码错误")
        "GET /api/robot/binding" -> ok(JSONObject().put("groupId", bindingGroupId))
        "PUT /api/robot/binding" -> ok().also { bindingGroupId = body.optString("groupId") }
        "PUT /api/robot/recon-binding" -> ok().also { table.reconGroupId = body.optString("groupId") }
        "PUT /api/robot/wanted" -> ok().also { table.wanted = body.optBoolean("wanted") }
        "PUT /api/robot/packet-need-manual" -> ok().also { packetNeedManual = body.optBoolean("packetNeedManual") }
        "GET /api/robot/table" -> ok(tableJson())
        "POST /api/robot/round/grab" ->
            if (table.softwareClosed) fail(1001, "software closed")
            else { table.phase = "grab"; ok(JSONObject().put("grabSeq", ++table.grabSeq)) }
        "POST /api/robot/round/start" -> startRound()
        "POST /api/robot/bet" -> bet(body.optString("chatUserId"), body.optString("text").trim(), body.optString("nick"))
        "POST /api/robot/cha" -> {
            val total = stakes[body.optString("chatUserId")]?.second ?: 0
            ok(JSONObject().put("replyText", "${body.optString("nick")} 第${table.periodNo}期合计 $total"))
        }
        "POST /api/robot/round/stop" -> ok(image("board1")).also { table.phase = "await_signal" }
        "GET /api/robot/round/board1" -> if (table.periodNo > 0) ok(image("board1")) else fail(1004, "no period")
        "POST /api/robot/round/signal" -> signal(body.optString("kind"), body.optInt("cap"))
        "GET /api/robot/round/packet" ->
            if (!table.packetArmed) fail(1005, "packet not armed")
            else (stakes.size + 1).let { ok(JSONObject().put("shareCount", it).put("totalFen", it * 100)) }
        "POST /api/robot/round/abort" -> {
            endRound()
            table.packetArmed = false
            ok(JSONObject().put("replyText", "第${table.periodNo}期作废：${body.optString("reason")}"))
        }
        "POST /api/robot/round/claims" -> {
            val records = body.optJSONArray("records") ?: JSONArray()
            if (records.length() == 0) fail(1006, "no records")
            else ok().also { claims = records; table.claimsSubmitted = true; table.packetArmed = false }
        }
        "POST /api/robot/round/claims/backfill" -> {
            val period = body.optInt("periodNo").takeIf { it > 0 } ?: table.periodNo
            val mode = if (backfills.containsKey(period)) "replace" else "append"
            backfills[period] = body.optJSONArray("records") ?: JSONArray()
            ok(JSONObject().put("mode", mode).put("periodNo", period))
        }
        "POST /api/robot/round/settle" ->
            if (!table.claimsSubmitted) fail(1007, "claims not submitted")
            else { table.settled = true; table.phase = "settled"; ok(image("board2")) }
        "GET /api/robot/round/board2" -> if (table.settled) ok(image("board2")) else fail(1008, "not settled")
        "POST /api/robot/round/end" -> ok().also { endRound() }
        "POST /api/robot/pending-send/ack" -> ok().also { table.pendingSend = null }
        else -> fail(404, "no such path: $call")
    }

    private fun startRound(): JSONObject {
        if ((table.nextBankerPlayerNo ?: 0) <= 0) return fail(1002, "no banker seated")
        if (table.roundActive) return fail(1003, "round active")
        stakes.clear()
        table.periodNo++
        table.phase = "betting"
        table.roundActive = true
        table.claimsSubmitted = false
        table.settled = false
        table.packetArmed = false
        table.bankerRefused = false
        table.openCap = null
        return ok(JSONObject().put("periodNo", table.periodNo))
    }

    private fun bet(chatUserId: String, text: String, nick: String): JSONObject {
        if (table.phase != "betting") return fail(1009, "not betting", "phase=${table.phase}")
        val name = nick.ifEmpty { chatUserId }
        if (text == "取消") {
            stakes.remove(chatUserId)
            return ok(JSONObject().put("replyText", "$name 已取消，合计 0"))
        }
        val amount = text.toIntOrNull()?.takeIf { it > 0 } ?: return fail(1010, "not a stake", "text=$text")
        val total = (stakes[chatUserId]?.second ?: 0) + amount
        stakes[chatUserId] = name to total
        return ok(JSONObject().put("replyText", "$name 投 $amount，合计 $total"))
    }

    private fun signal(kind: String, cap: Int): JSONObject {
        if (table.phase != "await_signal") return fail(1011, "not awaiting the banker")
        when (kind) {
            "accept", "cap" -> {
                table.packetArmed = true
                table.openCap = cap.takeIf { kind == "cap" && it > 0 }
                table.claimExpectIds = stakes.keys.toList()
            }
            "refuse" -> {
                table.bankerRefused = true
                table.nextBankerPlayerNo = null
                table.bankerNick = null
                table.bankerChatUserId = null
                endRound()
            }
            else -> return fail(1012, "unknown signal $kind")
        }
        return ok()
    }

    private fun endRound() {
        table.roundActive = false
        table.phase = "idle"
    }

    private fun image(board: String) = JSONObject().put("imageUrl", "$baseUrl/img/$board-${table.periodNo}.png")

    private fun tableJson(): JSONObject {
        val json = JSONObject()
        for (field in TableSnapshot::class.java.declaredFields) {
            field.isAccessible = true
            when (val value = field.get(table)) {
                is PendingSendPayload -> json.put(field.name, JSONObject().put("imageUrl", value.imageUrl).put("kind", value.kind))
                is List<*> -> json.put(field.name, JSONArray(value))
                else -> json.put(field.name, value)
            }
        }
        return json
    }

    private fun newToken(): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val payload = JSONObject().put("sub", username).put("exp", System.currentTimeMillis() / 1000 + 3600).put("jti", ++issued)
        val token = listOf("""{"alg":"none","typ":"JWT"}""", payload.toString(), "stand-in")
            .joinToString(".") { b64.encodeToString(it.toByteArray()) }
        tokens += token
        return token
    }

    private fun ok(data: JSONObject = JSONObject()) = JSONObject().put("code", 0).put("message", "ok").put("data", data)

    private fun fail(code: Int, message: String, reason: String = message) =
        JSONObject().put("code", code).put("message", message).put("data", JSONObject().put("reason", reason))
}
