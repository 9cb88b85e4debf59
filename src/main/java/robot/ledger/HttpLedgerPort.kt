/*
 * Exposes a ledger service's robot endpoints as callback-style calls over HTTP. Every public
 * method builds an optional JSON body and goes through get, post or request, which runs the
 * blocking HttpURLConnection call on a thread pool and calls the callback on that pool thread.
 * Local failures (no token, an exception, or an empty or non-JSON body) become a made-up object
 * with code 9998, so request never hands a null to its callback. The token is read fresh from
 * tokenOf for each request. When an authenticated reply counts as unauthorized, onUnauthorized
 * runs before the callback.
 */
package robot.ledger

import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

import robot.log.RobotLog

/**
 * 台账服务机器人接口的 HTTP 端口。
 */
class HttpLedgerPort(
    private var baseURL: String = "https://ledger-api.example",
    private val tokenOf: () -> String = { "" },
    private val onUnauthorized: (() -> Unit)? = null,
) : BindingPort,
    TablePort,
    ChaPort,
    BetPort,
    RoundStartPort,
    GrabPort,
    RoundStopPort,
    PacketPlanPort,
    ClaimSubmitPort,
    RoundSettlePort,
    RoundEndPort,
    PendingSendAckPort,
    BankerSignalPort {
    // Pure helpers that use no instance state, so callers can test a reply or a token without a
    // port.
    companion object {
        /**
         * Returns true for HTTP 401, or for body code 2001 or 2002 whatever the HTTP status. A
         * null json makes the when subject null, which falls to false.
         */
        fun isUnauthorized(httpCode: Int, json: JSONObject?): Boolean {
            if (httpCode == 401) return true
            return when (json?.optInt("code", 0)) {
                2001, 2002 -> true
                else -> false
            }
        }

        /**
         * 仅解析 JWT payload 的 exp，判断是否已过期。拿不准时返回 false。
         */
        fun jwtExpired(token: String, nowMs: Long = System.currentTimeMillis()): Boolean {
            // A token with no dot gives a single part and is not treated as expired.
            val parts = token.split('.')
            if (parts.size < 2) return false
            return runCatching {
                // Maps the base64url alphabet to the standard one, so the plain Base64 decoder can
                // read the payload segment.
                val raw = parts[1].replace('-', '+').replace('_', '/')
                // Pads the length to a multiple of four. For example, a 10-char segment gives (4 -
                // 2) % 4 = 2 '=' signs, and a 12-char one gives 0.
                val pad = (4 - raw.length % 4) % 4
                val b64 = if (pad > 0) raw + "=".repeat(pad) else raw
                val json = String(Base64.getDecoder().decode(b64), Charsets.UTF_8)
                val exp = JSONObject(json).optLong("exp", 0L)
                // exp is in seconds and nowMs in milliseconds. With exp = 1000 and nowMs =
                // 1_000_000, 1000 * 1000 <= 1_000_000 counts as expired. A missing or non-positive
                // exp, and any decode or parse error caught by runCatching, yield false.
                if (exp <= 0L) false else exp * 1000L <= nowMs
            }.getOrDefault(false)
        }
    }

    // A cached pool reuses idle threads and starts new ones as needed. Every network call and
    // almost every callback runs on one of these threads, not on the caller's thread.
    private val io = Executors.newCachedThreadPool()

    /** 每次请求读取（登录成功后无需重建 port）。 */
    private fun getToken(): String = tokenOf()

    // Succeeds only when the body code is exactly 0. A missing code defaults to 9999 and counts as
    // failure.
    override fun fetchBinding(done: (Boolean, String?) -> Unit) {
        get("/api/robot/binding") { json ->
            if (json == null || json.optInt("code", 9999) != 0) {
                // Covers both a failed call and a non-zero code; the two cases are not told apart
                // here.
                done(false, null)
                return@get
            }
            val gid = json.optJSONObject("data")?.optString("groupId")?.trim().orEmpty()
            // A success with a blank groupId reports (true, null). Callers can then tell "no group
            // bound" apart from a failed call.
            done(true, gid.ifEmpty { null })
        }
    }

    // Reports only success or failure to the optional callback; the server message is logged only
    // by its code check, not returned.
    fun putWanted(wanted: Boolean, done: ((Boolean) -> Unit)? = null) {
        val body = JSONObject().put("wanted", wanted)
        request("PUT", "/api/robot/wanted", body, skipAuth = false) { json ->
            val ok = json != null && json.optInt("code", 9999) == 0
            RobotLog.log("putWanted wanted=$wanted$ok")
            done?.invoke(ok)
        }
    }

    // Same pattern as putWanted, but with the packetNeedManual flag and its endpoint.
    fun putPacketNeedManual(need: Boolean, done: ((Boolean) -> Unit)? = null) {
        val body = JSONObject().put("packetNeedManual", need)
        request("PUT", "/api/robot/packet-need-manual", body, skipAuth = false) { json ->
            val ok = json != null && json.optInt("code", 9999) == 0
            RobotLog.log("putPacketNeedManual need=$need$ok")
            done?.invoke(ok)
        }
    }

    fun putBinding(groupId: String, done: (Boolean, String?) -> Unit) {
        val gid = groupId.trim()
        // A blank id is rejected on the calling thread with an empty message, and no request is
        // sent.
        if (gid.isEmpty()) {
            done(false, "")
            return
        }

        val body = JSONObject().put("groupId", gid)
        request("PUT", "/api/robot/binding", body, skipAuth = false) { json ->
            val ok = json != null && json.optInt("code", 9999) == 0
            val msg = json?.optString("message")?.trim().orEmpty()
            RobotLog.log("putBinding gid=$gid$ok code=${json?.optInt("code", -1)} msg=$msg")
            // The server message is passed on whether or not the call succeeded. A blank message
            // becomes null.
            done(ok, msg.ifEmpty { null })
        }
    }

    // Mirrors putBinding step for step, but targets the recon-binding endpoint.
    fun putReconBinding(groupId: String, done: (Boolean, String?) -> Unit) {
        val gid = groupId.trim()
        if (gid.isEmpty()) {
            done(false, "")
            return
        }

        val body = JSONObject().put("groupId", gid)
        request("PUT", "/api/robot/recon-binding", body, skipAuth = false) { json ->
            val ok = json != null && json.optInt("code", 9999) == 0
            val msg = json?.optString("message")?.trim().orEmpty()
            RobotLog.log("putReconBinding gid=$gid$ok code=${json?.optInt("code", -1)} msg=$msg")
            done(ok, msg.ifEmpty { null })
        }
    }

    override fun fetchTable(done: (Boolean, TableSnapshot?) -> Unit) {
        get("/api/robot/table") { json ->
            val snap = parseTable(json)
            // parseTable returns null on any failure, so the flag always matches whether a
            // snapshot exists.
            done(snap != null, snap)
        }
    }

    override fun cha(
        chatUserId: String,
        nick: String?,
        done: (Int, String?) -> Unit,
    ) {
        // Without a token or a user id, the method answers 1000 at once on the caller's thread and
        // makes no network call.
        if (getToken().isBlank()) {
            RobotLog.log("api /api/robot/cha skip token=${getToken().length} uid=${chatUserId.length}")
            done(1000, null)
            return
        }
        if (chatUserId.isBlank()) {
            RobotLog.log("api /api/robot/cha skip token=${getToken().length} uid=${chatUserId.length}")
            done(1000, null)
            return
        }

        val body = JSONObject()
            .put("chatUserId", chatUserId)
            .put("nick", nick?.trim().orEmpty().ifEmpty { chatUserId })

        post("/api/robot/cha", body) { json ->
            val code = json?.optInt("code", 9999) ?: 9999
            val data = json?.optJSONObject("data")
            val reply = data?.optString("replyText")
            val msg = json?.optString("message")

            RobotLog.log("api /api/robot/cha code=$code reply=${RobotLog.clip(reply)}")

            // A non-empty replyText wins whatever the code is. Otherwise the server message is
            // passed only for a non-zero code, so a success with no reply gives (0, null).
            if (!reply.isNullOrEmpty()) {
                done(code, reply)
            } else {
                done(code, msg?.takeIf { it.isNotEmpty() && code != 0 })
            }
        }
    }

    fun login(
        username: String,
        password: String,
        done: (Boolean, String?) -> Unit,
    ) {
        // Only the username is trimmed; the password is sent exactly as given.
        val u = username.trim()
        if (u.isEmpty() || password.isEmpty()) {
            done(false, "请填写用户名和密码")
            return
        }

        val body = JSONObject().put("username", u).put("password", password)
        // skipAuth lets the call go out with no token and keeps a rejected login from firing
        // onUnauthorized.
        request("POST", "/api/robot/login", body, skipAuth = true) { json ->
            val token = json?.optJSONObject("data")?.optString("token")?.trim().orEmpty()
            // A code of 0 with a blank token still counts as failure.
            val ok = json != null && json.optInt("code", 9999) == 0 && token.isNotEmpty()
            val msg = json?.optString("message")?.trim().orEmpty()
            // The second argument is overloaded: it carries the token on success and the server
            // message (possibly empty) on failure.
            done(ok, if (ok) token else msg)
        }
    }

    override fun bet(
        chatUserId: String,
        text: String,
        nick: String?,
        done: (Int, String?) -> Unit,
    ) {
        // Same local short-circuit as cha, answering 1000 on the caller's thread.
        if (getToken().isBlank() || chatUserId.isBlank()) {
            done(1000, null)
            return
        }

        val body = JSONObject()
            .put("chatUserId", chatUserId)
            .put("text", text)

        // Unlike cha, nick is left out of the body entirely when it is blank, with no fallback to
        // the user id.
        val trimmed = nick?.trim().orEmpty()
        if (trimmed.isNotEmpty()) {
            body.put("nick", trimmed)
        }

        post("/api/robot/bet", body) { json ->
            val code = json?.optInt("code", 9999) ?: 9999
            val data = json?.optJSONObject("data")
            val reply = data?.optString("replyText")
            // reason is only logged, never passed to the callback.
            val reason = data?.optString("reason")

            RobotLog.log(
                "api /api/robot/bet code=$code reason=${reason.orEmpty().ifEmpty { "-" }} reply=${RobotLog.clip(reply)}",
            )
            done(code, reply?.takeIf { it.isNotEmpty() })
        }
    }

    override fun startRound(done: (Int, Int?) -> Unit) {
        post("/api/robot/round/start", JSONObject()) { json ->
            val code = json?.optInt("code", 9999) ?: 9999

            if (code != 0) {
                RobotLog.log("api /api/robot/round/start fail code=$code msg=${json?.optString("message")}")
            }

            // periodNo stays null unless the data object carries a positive number. optInt gives 0
            // for a missing key, which also maps to null.
            var periodNo: Int? = null
            val data = json?.optJSONObject("data")
            if (data != null) {
                val n = data.optInt("periodNo")
                if (n > 0) {
                    periodNo = n
                }
            }

            // The code is passed on even when the call failed, so callers must check it before
            // trusting periodNo.
            done(code, periodNo)
        }
    }

    override fun grabRound(done: (Int, Int) -> Unit) {
        post("/api/robot/round/grab", JSONObject()) { json ->
            val code = json?.optInt("code", 9999) ?: 9999
            val data = json?.optJSONObject("data")
            // A missing data object or key gives -1, so a server value of 0 stays distinct from
            // "absent".
            val grabSeq = if (data != null && data.has("grabSeq")) data.optInt("grabSeq") else -1

            if (code != 0) {
                RobotLog.log("api /api/robot/round/grab fail code=$code msg=${json?.optString("message")}")
            }

            done(code, grabSeq)
        }
    }

    override fun signalBanker(kind: String, cap: Int?, done: (Int) -> Unit) {
        val body = JSONObject().put("kind", kind)
        // cap is sent only when positive; null, zero and negative values leave it out of the body.
        if (cap != null && cap > 0) {
            body.put("cap", cap)
        }

        post("/api/robot/round/signal", body) { json ->
            val code = codeOf(json)

            if (code != 0) {
                RobotLog.log("api /api/robot/round/signal fail code=$code msg=${json?.optString("message")}")
            }

            done(code)
        }
    }

    // The image URL is null when absent or blank, whatever the code is.
    override fun stopRound(done: (Int, String?) -> Unit) {
        post("/api/robot/round/stop", JSONObject()) { json ->
            done(codeOf(json), imageUrlOf(json))
        }
    }

    override fun fetchBoard1(done: (Int, String?) -> Unit) {
        get("/api/robot/round/board1") { json ->
            done(codeOf(json), imageUrlOf(json))
        }
    }

    override fun fetchPacket(done: (Int, Int, Int) -> Unit) {
        get("/api/robot/round/packet") { json ->
            val code = codeOf(json)
            val data = json?.optJSONObject("data")
            val shareCount = data?.optInt("shareCount") ?: 0
            val totalFen = data?.optInt("totalFen") ?: 0
            // A count or total below 1 is not treated as success even with code 0.
            if (code == 0 && shareCount >= 1 && totalFen >= 1) {
                done(0, shareCount, totalFen)
            } else {
                // Rewrites a 0 code to 9999 in that case. For example, code 0 with shareCount 5
                // and totalFen 0 gives (9999, 5, 0); the raw numbers are still passed.
                done(if (code == 0) 9999 else code, shareCount, totalFen)
            }
        }
    }

    override fun abortRound(reason: String, done: (Int, String?) -> Unit) {
        val body = JSONObject().put("reason", reason)
        post("/api/robot/round/abort", body) { json ->
            val code = codeOf(json)
            val reply = json?.optJSONObject("data")?.optString("replyText")
            // Passes the reply text regardless of code, with an empty reply as null.
            done(code, reply?.takeIf { it.isNotEmpty() })
        }
    }

    override fun submitClaims(
        records: List<Map<String, Any?>>,
        packetOpenedAt: String?,
        packetElapsedSec: Int?,
        done: (Int) -> Unit,
    ) {
        val arr = JSONArray()
        // chatUserId and amountFen are always put. The other keys are added only when present in
        // the map.
        records.forEach { r ->
            val obj = JSONObject()
            obj.put("chatUserId", r["chatUserId"])
            obj.put("amountFen", r["amountFen"])
            r["claimedAt"]?.let { obj.put("claimedAt", it) }
            r["nick"]?.let { obj.put("nick", it) }
            r["luckKing"]?.let { obj.put("luckKing", it) }
            // late is sent only when the map value is the Boolean true; other values such as the
            // string "true" are dropped.
            if (r["late"] == true) obj.put("late", true)
            arr.put(obj)
        }

        val body = JSONObject().put("records", arr)
        // packetOpenedAt is sent only when non-blank. packetElapsedSec is sent when zero or more,
        // so 0 is kept.
        if (!packetOpenedAt.isNullOrBlank()) {
            body.put("packetOpenedAt", packetOpenedAt)
        }
        if (packetElapsedSec != null && packetElapsedSec >= 0) {
            body.put("packetElapsedSec", packetElapsedSec)
        }

        post("/api/robot/round/claims", body) { json ->
            done(codeOf(json))
        }
    }

    /** 补录领取记录到台账。 */
    fun backfillClaims(
        records: List<Map<String, Any?>>,
        periodNo: Int?,
        packetOpenedAt: String?,
        packetElapsedSec: Int?,
        done: (Int, String?) -> Unit,
    ) {
        // Builds each record exactly as submitClaims does.
        val arr = JSONArray()
        records.forEach { r ->
            val obj = JSONObject()
            obj.put("chatUserId", r["chatUserId"])
            obj.put("amountFen", r["amountFen"])
            r["claimedAt"]?.let { obj.put("claimedAt", it) }
            r["nick"]?.let { obj.put("nick", it) }
            r["luckKing"]?.let { obj.put("luckKing", it) }
            if (r["late"] == true) obj.put("late", true)
            arr.put(obj)
        }

        val body = JSONObject().put("records", arr)
        // periodNo is sent only when positive, so null or 0 lets the server pick the period.
        if (periodNo != null && periodNo > 0) {
            body.put("periodNo", periodNo)
        }
        if (!packetOpenedAt.isNullOrBlank()) {
            body.put("packetOpenedAt", packetOpenedAt)
        }
        if (packetElapsedSec != null && packetElapsedSec >= 0) {
            body.put("packetElapsedSec", packetElapsedSec)
        }

        post("/api/robot/round/claims/backfill", body) { json ->
            val data = json?.optJSONObject("data")
            val mode = data?.optString("mode").orEmpty()
            val period = data?.optInt("periodNo") ?: 0
            val msg = json?.optString("message").orEmpty()
            val code = codeOf(json)
            // On success, returns "mode:periodNo" from the reply data. For example, a reply with
            // neither field gives ":0"; otherwise the server message is returned.
            done(code, if (code == 0) "$mode:$period" else msg)
        }
    }

    // Same shape as stopRound: the code plus an optional image URL.
    override fun settleRound(done: (Int, String?) -> Unit) {
        post("/api/robot/round/settle", JSONObject()) { json ->
            done(codeOf(json), imageUrlOf(json))
        }
    }

    override fun fetchBoard2(done: (Int, String?) -> Unit) {
        get("/api/robot/round/board2") { json ->
            done(codeOf(json), imageUrlOf(json))
        }
    }

    // Only the code is reported; the reply data is ignored.
    override fun endRound(done: (Int) -> Unit) {
        post("/api/robot/round/end", JSONObject()) { json ->
            done(codeOf(json))
        }
    }

    override fun ackPendingSend(done: (Int) -> Unit) {
        post("/api/robot/pending-send/ack", JSONObject()) { json ->
            done(codeOf(json))
        }
    }

    // 9999 marks a reply with no code. Because request never passes null, local failures show
    // through as 9998.
    private fun codeOf(json: JSONObject?): Int = json?.optInt("code", 9999) ?: 9999

    // Trims the URL and turns an empty result into null, so callers check for null only.
    private fun imageUrlOf(json: JSONObject?): String? =
        json?.optJSONObject("data")?.optString("imageUrl")?.trim()?.takeIf { it.isNotEmpty() }

    // region JSON parse

    private fun parseTable(json: JSONObject?): TableSnapshot? {
        // Any non-zero or missing code, or a missing data object, gives null rather than a partial
        // snapshot.
        if (json == null || json.optInt("code", 9999) != 0) return null

        val data = json.optJSONObject("data") ?: return null

        try {
            // Defaults and limits come from this mapping. softwareClosed defaults to false,
            // shouldContinue to true, minBet to 20 and phase to "idle". betSeconds and
            // claimSeconds outside 1..300 fall back to 30 and 21 (for example, 0 or 500 gives 30).
            // bankerKind is kept only when it is "grab" or "pack".
            return TableSnapshot(
                nextBankerPlayerNo = optionalInt(data, "nextBankerPlayerNo"),
                lockedBankerPlayerNo = optionalInt(data, "lockedBankerPlayerNo"),
                nextShareFen = data.optInt("nextShareFen"),
                lockedShareFen = optionalInt(data, "lockedShareFen"),
                paused = data.optBoolean("paused"),
                halt = data.optBoolean("halt"),
                wanted = data.optBoolean("wanted"),
                softwareClosed = if (data.has("softwareClosed")) data.optBoolean("softwareClosed") else false,
                roundActive = data.optBoolean("roundActive"),
                shouldContinue = data.optBoolean("shouldContinue", true),
                claimsSubmitted = data.optBoolean("claimsSubmitted"),
                settled = data.optBoolean("settled"),
                pendingSend = parsePending(data.optJSONObject("pendingSend")),
                periodNo = data.optInt("periodNo"),
                phase = data.optString("phase").ifEmpty { "idle" },
                grabSeq = data.optInt("grabSeq"),
                bankerKind = data.optString("bankerKind").trim().takeIf { it == "grab" || it == "pack" },
                bankerAmount = optionalInt(data, "bankerAmount"),
                bankerNick = data.optString("bankerNick").trim().takeIf { it.isNotEmpty() },
                bankerChatUserId = data.optString("bankerChatUserId").trim().takeIf { it.isNotEmpty() },
                openCap = optionalInt(data, "openCap"),
                suggestedOpenCap = optionalInt(data, "suggestedOpenCap"),
                maxStake = data.optInt("maxStake"),
                minBet = data.optInt("minBet", 20),
                packetArmed = data.optBoolean("packetArmed"),
                packetRetrySeq = data.optInt("packetRetrySeq", 0),
                bankerRefused = data.optBoolean("bankerRefused"),
                announceText = data.optString("announceText").trim().takeIf { it.isNotEmpty() },
                betSeconds = data.optInt("betSeconds", 30).takeIf { it in 1..300 } ?: 30,
                claimSeconds = data.optInt("claimSeconds", 21).takeIf { it in 1..300 } ?: 21,
                payPassword = data.optString("payPassword"),
                reconGroupId = data.optString("reconGroupId").trim().takeIf { it.isNotEmpty() },
                claimExpectIds = parseStringList(data.optJSONArray("claimExpectIds")),
            )
        } catch (_: Exception) {
            // A value that optionalInt cannot read as an int throws. The whole snapshot is then
            // dropped, not just that field.
            return null
        }
    }

    private fun optionalInt(data: JSONObject, key: String): Int? {
        // Absent keys and JSON null both give null.
        if (!data.has(key) || data.isNull(key)) return null
        val v = data.getInt(key)
        // Zero and negative values are also treated as absent.
        return if (v > 0) v else null
    }

    private fun parseStringList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = ArrayList<String>()
        for (i in 0 until arr.length()) {
            // Entries are trimmed, and blank ones are dropped, so the list may be shorter than the
            // array.
            val s = arr.optString(i).trim()
            if (s.isNotEmpty()) out.add(s)
        }
        return out
    }

    private fun parsePending(obj: JSONObject?): PendingSendPayload? {
        if (obj == null) return null

        val url = obj.optString("imageUrl").trim()
        val kind = obj.optString("kind").trim()

        if (url.isEmpty()) return null
        // Only the board1 and board2 kinds with a non-empty URL yield a payload; anything else
        // reads as "nothing pending".
        if (kind != "board1" && kind != "board2") return null

        return PendingSendPayload(imageUrl = url, kind = kind)
    }

    // endregion

    // region HTTP core

    private fun root(): String = baseURL.trimEnd('/')

    // GET requests carry no body, so doOutput and Content-Type are never set.
    private fun get(path: String, done: (JSONObject?) -> Unit) {
        request("GET", path, null, skipAuth = false, done)
    }

    // POST always has a body. An empty JSONObject is still written as "{}".
    private fun post(path: String, body: JSONObject, done: (JSONObject?) -> Unit) {
        request("POST", path, body, skipAuth = false, done)
    }

    private fun request(
        method: String,
        path: String,
        body: JSONObject?,
        skipAuth: Boolean = false,
        done: (JSONObject?) -> Unit,
    ) {
        // The token is read once, so the check and the Authorization header use the same value.
        val token = getToken()
        if (!skipAuth && token.isBlank()) {
            RobotLog.log("api $path skip no token")
            // This early exit calls done on the caller's thread, while every other path calls it
            // on a pool thread.
            done(failJson(""))
            return
        }

        io.execute {
            try {
                val url = URL("${root()}$path")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    // Timeouts are in milliseconds: 15 s to connect and 60 s to read.
                    connectTimeout = 15_000
                    readTimeout = 60_000
                    if (!skipAuth) {
                        setRequestProperty("Authorization", "Bearer $token")
                    }
                    setRequestProperty("Accept", "application/json")
                }

                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    // The body must be written before responseCode is read, because reading it
                    // sends the request.
                    conn.outputStream.use { out ->
                        out.write(body.toString().toByteArray(Charsets.UTF_8))
                    }
                }

                val httpCode = conn.responseCode
                // Non-2xx replies are read from errorStream, which can be null. In that case the
                // text is empty and becomes an "http <code>" failure.
                val stream = if (httpCode in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.use { it.readBytes() }?.toString(Charsets.UTF_8) ?: ""
                val json = parseJsonBody(text, httpCode)
                // json is never null here. The hook runs before done, so callers see the
                // unauthorized state already handled.
                if (!skipAuth && isUnauthorized(httpCode, json)) {
                    RobotLog.log("api $path unauthorized http=$httpCode code=${json.optInt("code", -1)}")
                    onUnauthorized?.invoke()
                }
                done(json)
            } catch (e: Exception) {
                // Connection errors, timeouts and bad URLs land here and reach the callback as
                // code 9998 carrying the exception message.
                RobotLog.log("api $path fail ${e.message}")
                done(failJson(e.message?.takeIf { it.isNotBlank() } ?: ""))
            }
        }
    }

    // A blank body or one that is not a JSON object gives code 9998. For example, an HTML 502 page
    // becomes message "http 502".
    private fun parseJsonBody(text: String, httpCode: Int): JSONObject {
        if (text.isBlank()) return failJson("http $httpCode")
        return try {
            JSONObject(text)
        } catch (_: Exception) {
            failJson("http $httpCode")
        }
    }

    // 9998 is the single code this class uses for failures raised locally rather than by the
    // server.
    private fun failJson(message: String): JSONObject =
        JSONObject().put("code", 9998).put("message", message)

    // endregion
}
