/*
 * Checks the rules the jobs rest on, each part on its own with small inline ports instead of the
 * server. Parsers and checkers are driven through tables of inputs and expected outputs. Timed
 * parts run on a QueueClock, so a test can run every delayed step and every retry to the end with
 * one drain. Ledger, Claims, Submit and Plan answer each call at once with fixed codes, which lets
 * one test walk every branch of StartRound, ClaimCollector and SendPacket.
 */
package robot

import java.io.File
import java.util.Base64
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import robot.bind.BindingSync
import robot.bind.BoundGroupFilter
import robot.bind.FileBoundGroupStore
import robot.bind.MemoryBoundGroupStore
import robot.bind.PrefsBoundGroupStore
import robot.chat.InboundMessage
import robot.ledger.BankerSignalParser
import robot.ledger.BetWindow
import robot.ledger.BindingPort
import robot.ledger.ClaimCollector
import robot.ledger.ClaimPort
import robot.ledger.ClaimSubmitPort
import robot.ledger.ClockPort
import robot.ledger.GrabPort
import robot.ledger.HttpLedgerPort
import robot.ledger.PacketPlanPort
import robot.ledger.PacketPort
import robot.ledger.ParsedBankerSignal
import robot.ledger.RoundConfig
import robot.ledger.RoundConfigSnapshot
import robot.ledger.RoundSettlePort
import robot.ledger.RoundStartPort
import robot.ledger.SendPacket
import robot.ledger.StartRound
import robot.ledger.TablePort
import robot.ledger.TableSnapshot
import stubs.ChatStandIn
import stubs.LedgerStandIn

/** The rules, branches and error paths that the jobs rest on, grouped by part. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * A new directory per run, keyed by nanoTime, so config and store files from other runs cannot
     * be read back.
     */
    private val dir = File(System.getProperty("java.io.tmpdir"), "rules-${System.nanoTime()}").apply { mkdirs() }

    /** A clock whose steps wait until the test runs them. */
    private class QueueClock : ClockPort {
        val queue = ArrayDeque<() -> Unit>()
        override fun afterSeconds(seconds: Int, block: () -> Unit) { queue += block }
        fun drain() { while (queue.isNotEmpty()) queue.removeFirst()() }
    }

    @Test
    fun bankerSignalParserReadsKindsRefusalsCapsAndAcceptPhrases() {
        val accept = ParsedBankerSignal.Accept
        // Each case is text, kind and the expected parse. For example, 开吧不开 holds 不开 and is a
        // refusal even though it starts with 开; 开 05 and 开0 give no cap; an empty text gives null
        // unless the kind is image or voice.
        val cases = listOf(
            Triple(null, "image", accept), Triple("", "voice", accept), Triple("", "text", null),
            Triple("开吧不开", "text", ParsedBankerSignal.Refuse), Triple("我不当庄了", null, ParsedBankerSignal.Refuse),
            Triple("开 500", "text", ParsedBankerSignal.Cap(500)), Triple("开 05", "text", null), Triple("开0", "text", null),
            Triple("全开", "text", accept), Triple("杀了吧！", "text", accept), Triple("砍这些", "text", accept), Triple("再说", "text", null),
        )
        for ((text, kind, want) in cases) assertEquals("$text/$kind", want, BankerSignalParser.parse(text, kind))
    }

    @Test
    fun roundConfigChecksSavesAllOrNothingLoadsKeyByKeyAndAppliesRemote() {
        assertEquals(45, RoundConfig.parseSeconds(" 45 "))
        // Each of these is rejected: a fraction, 0, 301, an empty string and null. parseText
        // rejects 33 characters.
        listOf("1.5", "0", "301", "", null).forEach { assertNull(it, RoundConfig.parseSeconds(it)) }
        assertNull(RoundConfig.parseText("x".repeat(33)))
        val file = File(dir, "round.json")
        val config = RoundConfig(file)
        // One bad value rejects the whole save, so bet seconds stay at the default 30 and no file
        // is written.
        assertFalse(config.save("40", "0", "开", "停"))
        assertEquals(30, config.betSeconds)
        assertFalse(file.exists())
        assertTrue(config.save(" 40 ", "20", " 开 ", "停"))
        assertEquals(RoundConfigSnapshot(40, 20, "开", "停"), RoundConfig(file).snapshot())
        // Loading goes key by key: claimSeconds written as 30.0 is not taken and falls back to 21,
        // an empty startText falls back to the default, and the pay password is trimmed.
        file.writeText("""{"betSeconds":45,"claimSeconds":30.0,"startText":"","stopText":"停了","payPassword":" pw "}""")
        val loaded = RoundConfig(file)
        assertEquals(RoundConfigSnapshot(45, 21, "开始投弹", "停了"), loaded.snapshot())
        assertEquals("pw", loaded.payPassword)
        // applyRemote checks each value on its own: 0, 301 and a 33-character password are all
        // dropped, and the old values stay.
        loaded.applyRemote(0, 301, "x".repeat(33))
        assertEquals(listOf(45, 21), listOf(loaded.betSeconds, loaded.claimSeconds))
        assertEquals("pw", loaded.payPassword)
        // An empty pay password is accepted from the server, and the whole config is written back
        // to the file.
        loaded.applyRemote(60, 25, "")
        assertEquals(JSONObject(file.readText()).toString(), JSONObject(
            """{"betSeconds":60,"claimSeconds":25,"startText":"开始投弹","stopText":"停了","payPassword":""}""").toString())
    }

    @Test
    fun stakeTextIsANonZeroLedWholeNumberOrTheCancelText() {
        listOf("100", " 20 ", " 取消 ").forEach { assertTrue(it, BetWindow.isStakeText(it)) }
        // A leading zero, a fraction, trailing letters, empty or null text, and cancel text with
        // more after it are all refused.
        listOf("0100", "1.5", "10a", "", null, "取消吧").forEach { assertFalse("$it", BetWindow.isStakeText(it)) }
    }

    @Test
    fun claimRowsAreCleanedAndTimesRead() {
        // Trace: A 5 and then " A " 7 trim to the same id, so the later row replaces the earlier
        // one in A's first slot and keeps its nick. B's string amount, the blank id and C's zero
        // are dropped. D's 2.9 becomes 2 and keeps luckKing. The unknown key junk is removed.
        val rows = listOf(
            mapOf("chatUserId" to "A", "amountFen" to 5), mapOf("chatUserId" to "B", "amountFen" to "5"),
            mapOf("chatUserId" to " ", "amountFen" to 3), mapOf("chatUserId" to "C", "amountFen" to 0),
            mapOf("chatUserId" to "D", "amountFen" to 2.9, "luckKing" to true),
            mapOf("chatUserId" to " A ", "amountFen" to 7, "nick" to "甲", "junk" to 1),
        )
        assertEquals(
            listOf(mapOf("chatUserId" to "A", "amountFen" to 7, "nick" to "甲"), mapOf("chatUserId" to "D", "amountFen" to 2, "luckKing" to true)),
            ClaimCollector.sanitized(rows),
        )
        // A ten-digit value is read as seconds and a thirteen-digit one as milliseconds. ISO
        // instants with or without fractions parse; a space-separated date gives null.
        assertEquals(1_700_000_000_000L, ClaimCollector.parseClaimAtMs("1700000000"))
        assertEquals(1_700_000_000_123L, ClaimCollector.parseClaimAtMs("1700000000123"))
        assertEquals(1_704_067_200_500L, ClaimCollector.parseClaimAtMs("2024-01-01T00:00:00.500Z"))
        assertEquals(1_704_067_200_000L, ClaimCollector.parseClaimAtMs("2024-01-01T00:00:00Z"))
        assertNull(ClaimCollector.parseClaimAtMs("2024-01-01 00:00:00"))
        // As asserted: 12000 gives 12, 999 gives 999, and 0 and 90000000 give null.
        assertEquals(listOf(12, 999, null, null), listOf(12_000L, 999L, 0L, 90_000_000L).map { ClaimCollector.finishedDurationSec(it) })
    }

    /**
     * Always reports the packet full and hands back fixed rows and a fixed finished time.
     */
    private class Claims(val rows: List<Map<String, Any?>>, val finished: Int?) : ClaimPort {
        override fun fetchClaims(packetId: String?, done: (List<Map<String, Any?>>?) -> Unit) = done(rows)
        override fun packetFull(packetId: String?) = true
        override fun finishedSec(packetId: String?) = finished
    }

    /**
     * Records each submission and answers every one with the same code.
     */
    private class Submit(val code: Int) : ClaimSubmitPort {
        val sent = ArrayList<List<Map<String, Any?>>>()
        override fun submitClaims(records: List<Map<String, Any?>>, packetOpenedAt: String?, packetElapsedSec: Int?, done: (Int) -> Unit) {
            sent += records
            done(code)
        }
    }

    @Test
    fun claimsPastTheClaimSecondsAreLateAndSubmitRetriesStop() {
        val rows = listOf(
            mapOf("chatUserId" to "A", "amountFen" to 5, "claimedAt" to "2024-01-01T00:00:02Z"),
            mapOf("chatUserId" to "B", "amountFen" to 6, "claimedAt" to "2024-01-01T00:00:05Z"),
        )
        val clock = QueueClock()
        val submit = Submit(1)
        val collector = ClaimCollector(Claims(rows, 5), submit, clock)
        // The claim time is 3 seconds, so B's claim at :05 is late and A's at :02 is not.
        // Submission always gets code 1 and is retried until SUBMIT_RETRIES runs out, which leaves
        // board2 to resume.
        collector.start(RoundConfigSnapshot(30, 3, "开", "停"), "p", "g", expectedCount = 2)
        clock.drain()
        assertEquals(listOf(null, true), submit.sent[0].map { it["late"] })
        assertEquals(ClaimCollector.SUBMIT_RETRIES, submit.sent.size)
        assertTrue(collector.needsBoard2Resume())
    }

    @Test
    fun aSettleWithoutImageFallsBackToBoard2UntilTheRetriesRunOut() {
        var board2Reads = 0
        val clock = QueueClock()
        val collector = ClaimCollector(Claims(listOf(mapOf("chatUserId" to "A", "amountFen" to 5)), null), Submit(0), clock)
        collector.chat = ChatStandIn()
        collector.settle = object : RoundSettlePort {
            // The settle carries no image, so board2 is read instead; every read fails, and reads
            // stop after BOARD_RETRIES.
            override fun fetchBoard2(done: (Int, String?) -> Unit) = done(1, null).also { board2Reads++ }
            override fun settleRound(done: (Int, String?) -> Unit) = done(0, null)
        }
        collector.start(RoundConfigSnapshot(30, 21, "开", "停"), "p", "g", expectedCount = 1)
        clock.drain()
        assertEquals(ClaimCollector.BOARD_RETRIES, board2Reads)
        assertFalse(collector.board2AlreadySent())
    }

    private class Ledger(val snap: TableSnapshot, val grabCode: Int) : TablePort, RoundStartPort, GrabPort {
        override fun fetchTable(done: (Boolean, TableSnapshot?) -> Unit) = done(true, snap)
        /**
         * A started round is always one period past the snapshot's.
         */
        override fun startRound(done: (Int, Int?) -> Unit) = done(0, snap.periodNo + 1)
        override fun grabRound(done: (Int, Int) -> Unit) = done(grabCode, 1)
    }

    private fun startRound(grabCode: Int = 0, chat: ChatStandIn = ChatStandIn()): StartRound {
        val ledger = Ledger(TableSnapshot(), grabCode)
        // The store starts bound to g, so tapStart has a group to announce into.
        return StartRound(MemoryBoundGroupStore(arrayOf("g")), ledger, ledger, ledger, chat, RoundConfig(File(dir, "c.json")))
    }

    @Test
    fun startRoundReportsGrabFailuresAndAnnouncesGrabsInOrderOutsideTheMuteWindow() {
        // Grab code 1001 maps to the closed reply, any other nonzero code to the failure text, and
        // 0 to the started text.
        for ((code, want) in listOf(1001 to "软件已关闭", 7 to "开始抢庄失败", 0 to "已开始抢庄")) {
            var got: String? = null
            startRound(code).tapStart { _, detail -> got = detail }
            assertEquals(want, got)
        }
        val start = startRound()
        // Only the first sequence, 5, is announced; 6, a repeated 5 and 0 are not. After the mute
        // is cleared, 6 is still refused and 7 is announced.
        assertEquals(listOf(true, false, false, false), listOf(5, 6, 5, 0).map { start.claimGrabAnnounce(it) })
        start.clearGrabAnnounceMute()
        assertEquals(listOf(false, true), listOf(6, 7).map { start.claimGrabAnnounce(it) })
    }

    @Test
    fun openFromTableOpensEachNewerBettingPeriodOnce() {
        val chat = ChatStandIn()
        val start = startRound(chat = chat)
        fun open(phase: String, period: Int, active: Boolean = true) =
            start.openFromTable(TableSnapshot(phase = phase, periodNo = period, roundActive = active, announceText = "第${period}期"), "g")
        // 12 opens; a repeat of 12 and the older 11 do not; 13 opens; the grab phase and an
        // inactive round at 14 do not. Only the two openings post their announce text.
        assertEquals(listOf(true, false, false, true, false, false), listOf(
            open("betting", 12), open("betting", 12), open("betting", 11), open("betting", 13), open("grab", 14), open("betting", 14, false)))
        assertEquals(listOf("第12期", "第13期"), chat.seen("g"))
    }

    @Test
    fun boundGroupFilterLearnsTheFirstGroupPassesItAndDropsOthers() {
        val passed = ArrayList<String?>()
        val filter = BoundGroupFilter(MemoryBoundGroupStore(), { passed += it.groupId })
        // a is learned from the first message; b, the empty id and null are dropped; a passes
        // again. With allowFirstBind false, c is never learned.
        listOf("a", "b", "", null, "a").forEach { filter.onInbound(InboundMessage(it, "u", "n", "t", "text")) }
        BoundGroupFilter(MemoryBoundGroupStore(), { passed += it.groupId }, allowFirstBind = false)
            .onInbound(InboundMessage("c", "u", "n", "t", "text"))
        assertEquals(listOf("a", "a"), passed)
    }

    @Test
    fun bindingSyncIgnoresAStaleAnswerKeepsTheBindingOnFailureAndClearsOnBlank() {
        // Callbacks are stored so the test can answer the requests out of order.
        val answers = ArrayList<(Boolean, String?) -> Unit>()
        val store = MemoryBoundGroupStore(arrayOf("old"))
        val sync = BindingSync(object : BindingPort {
            override fun fetchBinding(done: (Boolean, String?) -> Unit) { answers += done }
        }, store)
        var thens = 0
        repeat(2) { sync.refreshThen { thens++ } }
        // The answer to the first, older request is ignored for the binding, but its then still
        // runs.
        answers[0](true, "stale")
        assertEquals("old" to 1, store.getBoundGroupId() to thens)
        // A failed answer keeps the old binding and still runs then.
        answers[1](false, null)
        assertEquals("old" to 2, store.getBoundGroupId() to thens)
        sync.refreshThen {}
        // The server's id is trimmed before it is stored.
        answers[2](true, " new ")
        assertEquals("new", store.getBoundGroupId())
        sync.refreshThen {}
        // A blank answer clears the binding.
        answers[3](true, "  ")
        assertNull(store.getBoundGroupId())
    }

    @Test
    fun fileAndPrefsStoresReadEmptyAsUnbound() {
        // The parent directory sub does not exist yet. Both stores read an empty id as unbound.
        val file = File(dir, "sub/gid")
        val stores = listOf(FileBoundGroupStore(file), PrefsBoundGroupStore(RuntimeEnvironment.getApplication()))
        for (store in stores) {
            assertNull(store.getBoundGroupId())
            store.setBoundGroupId("")
            assertNull(store.getBoundGroupId())
            store.setBoundGroupId("g")
            assertEquals("g", store.getBoundGroupId())
            store.clearBoundGroupId()
            assertNull(store.getBoundGroupId())
        }
    }

    private class Plan(val code: Int, val shares: Int) : PacketPlanPort {
        /**
         * Every plan is 100 fen with the given code and share count; abortRound replies with the
         * reason.
         */
        override fun fetchPacket(done: (Int, Int, Int) -> Unit) = done(code, shares, 100)
        override fun abortRound(reason: String, done: (Int, String?) -> Unit) = done(0, "作废 $reason")
    }

    @Test
    fun sendPacketAbortsOnAFailedPlanTooFewSharesOrAFailedSend() {
        val failing = object : PacketPort {
            override fun sendRedPacket(shareCount: Int, fen: Int, groupId: String, done: (Boolean, String?) -> Unit) = done(false, null)
        }
        // A failed plan code, a single share and a failed send each abort with reason
        // packet_failed, and the abort reply is posted to the group.
        for ((plan, packet) in listOf(Plan(5, 3) to null, Plan(0, 1) to null, Plan(0, 3) to failing)) {
            val chat = ChatStandIn()
            SendPacket(plan, packet ?: chat, chat).sendToGroupId("g")
            assertEquals(listOf("回复: 作废 packet_failed"), chat.seen("g"))
        }
    }

    @Test
    fun httpLedgerPortRulesForUnauthorizedExpiryAndTheBaseAddress() {
        // An HTTP 401, or a body code of 2002 under HTTP 200, counts as unauthorised; body code 0
        // does not.
        assertTrue(HttpLedgerPort.isUnauthorized(401, null))
        assertTrue(HttpLedgerPort.isUnauthorized(200, JSONObject().put("code", 2002)))
        assertFalse(HttpLedgerPort.isUnauthorized(200, JSONObject().put("code", 0)))
        // Builds header.payload.signature with the JSON payload in unpadded Base64 URL form.
        fun jwt(payload: String) = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()) + ".s"
        val now = System.currentTimeMillis()
        // An exp one second in the past is expired. A future exp, a missing exp or a token that
        // does not parse counts as not expired.
        assertTrue(HttpLedgerPort.jwtExpired(jwt("""{"exp":${now / 1000 - 1}}""")))
        assertFalse(HttpLedgerPort.jwtExpired(jwt("""{"exp":${now / 1000 + 60}}""")))
        assertFalse(HttpLedgerPort.jwtExpired(jwt("""{"sub":"x"}""")))
        assertFalse(HttpLedgerPort.jwtExpired("not-a-token"))
        val server = LedgerStandIn("op", "pw")
        try {
            val answer = ArrayBlockingQueue<Boolean>(1)
            // The base address ends with a slash and login still succeeds; poll waits up to ten
            // seconds for the answer.
            HttpLedgerPort(server.baseUrl + "/").login("op", "pw") { ok, _ -> answer.put(ok) }
            assertEquals(true, answer.poll(10, TimeUnit.SECONDS))
        } finally {
            server.stop()
        }
    }
}
