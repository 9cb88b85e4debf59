/*
 * Runs each job end to end through a Robot built by Host, with a live ledger server and a chat
 * host, and checks what lands in the chat and on the server. Each test logs in and usually binds
 * and attaches the panel, then drives the round by chat messages, server flags or panel taps.
 * Because the robot works on main-looper delays and server polls, the tests wait with idleUntil or
 * pass rather than asserting at once. host.seen() is the chat transcript the assertions read. The
 * tests share the static RoundConfigPanel.softwareClosed, which setUp resets.
 */
package robot

import android.widget.EditText
import java.io.File
import java.util.Collections
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import robot.android.Robot
import robot.android.RoundConfigPanel
import robot.chat.InboundMessage
import robot.ledger.SOFTWARE_CLOSED_REPLY
import robot.log.RobotLog
import robot.sink.LoggingMessageSink
import stubs.Host

/** One test a job (shared/JOBS.md), through Robot as the host joins it, with the stand-ins as hosts. */
@RunWith(RobolectricTestRunner::class)
class RobotJobsTest {
    private lateinit var host: Host
    /**
     * The announcement the robot posts when a round with banker 老王 at 500 opens; the tests count
     * it to tell rounds apart.
     */
    private val announce = "老王 抢 500\n最低投弹 20\n开始投弹"

    @Before
    fun setUp() {
        // softwareClosed is static and is written by every table poll, so a closed table from one
        // test would otherwise leak into the next.
        RoundConfigPanel.softwareClosed = false
        host = Host()
    }

    /**
     * Stops the ledger server the Host started, so each test gets its own.
     */
    @After
    fun tearDown() = host.ledger.stop()

    /**
     * Speaks into the bound group by default; tests that need another group call host.chat.say
     * directly.
     */
    private fun say(uid: String, nick: String, text: String?, kind: String = "text") = host.chat.say(host.groupId, uid, nick, text, kind)

    private fun count(line: String) = host.seen().count { it == line }

    /**
     * Replies are the transcript lines with the 回复: prefix, kept apart from plain texts and
     * images.
     */
    private fun replies() = host.seen().filter { it.startsWith("回复: ") }

    /** Logs in, binds, attaches the panel and taps 开始 with a banker seated. */
    private fun seatedRound() {
        host.loginAndBind()
        host.robot.attach(host.activity)
        // The banker is seated before the tap, so tapStart opens at once and the transcript holds
        // only the announcement, with no grab text.
        host.ledger.seatBanker(3, "老王", "u0", "grab", 500)
        assertEquals("已设庄直接开局", host.tapStart())
        assertEquals(listOf(announce), host.seen())
    }

    /** The admin stops at once, and the robot asks the banker. */
    private fun adminStops() {
        host.ledger.stopBetting()
        // The robot only reacts on its next poll, so this waits until 庄家请指示 shows.
        host.idleUntil("the banker asked") { "庄家请指示" in host.seen() }
    }

    // Jobs 1, 4, 6, 7, 8, 9, 10, 11 and 12 in the order a round runs them.
    @Test
    fun aWholeRoundFromTheTapToTheNextRound() {
        host.loginAndBind()
        host.robot.attach(host.activity)
        // No banker is seated, so the tap starts a grab, and the grab text comes from the table
        // watch.
        assertEquals("已开始抢庄", host.tapStart())
        host.idleUntil("the grab announcement") { host.seen() == listOf("开始抢庄") }
        // Seating a banker while the table is still in the grab phase makes the next poll open the
        // round with the announcement.
        host.ledger.seatBanker(3, "老王", "u0", "grab", 500)
        host.idleUntil("the round's announcement") { announce in host.seen() }
        say("u1", "甲", "100")
        say("u2", "乙", "50")
        // Chatter that is not a stake gets no reply, so only two replies are expected.
        say("u2", "乙", "大家好")
        host.idleUntil("two stake replies") { replies().size == 2 }
        assertEquals(setOf("回复: 甲 投 100，合计 100", "回复: 乙 投 50，合计 50"), replies().toSet())
        adminStops()
        val board1 = "图片: ${host.ledger.baseUrl}/img/board1-1.png"
        // Stopping posts three lines in order: the stop text, the period 1 board1 image, then the
        // banker prompt.
        assertEquals(listOf("停止投弹", board1, "庄家请指示"), host.seen().takeLast(3))
        // The banker's 开 300 becomes openCap 300 on the server and arms the packet.
        say("u0", "老王", "开 300")
        host.idleUntil("the red packet") { host.seen().any { it.startsWith("红包: ") } }
        assertEquals(300, host.ledger.table().openCap)
        // The packet line reads 红包: <id> <shares>份 <fen>分; with three people in the round there
        // are three shares.
        val fen = host.seen().single { it.startsWith("红包: ") }.removePrefix("红包: packet-1 3份 ").removeSuffix("分").toInt()
        assertTrue("sent $fen", fen in 301..309)
        // Every share is opened, including the banker's, so the claims are complete and the board2
        // image follows.
        listOf("u1" to "甲", "u2" to "乙", "u0" to "老王").forEach { (uid, nick) -> host.chat.open("packet-1", uid, nick) }
        host.idleUntil("the board2 image") { "图片: ${host.ledger.baseUrl}/img/board2-1.png" in host.seen() }
        assertEquals(3, host.ledger.claims.length())
        // The round continues on its own: a second announcement and period 2.
        host.idleUntil("the next round") { count(announce) == 2 }
        assertEquals(2, host.ledger.table().periodNo)
    }

    @Test
    fun loginGivesTheTokenEveryCallSendsAndAn401ForgetsIt() {
        // A wrong password reports failure and starts nothing.
        assertFalse(host.await { done -> host.robot.login(Host.USER, "wrong") { ok, _ -> done(ok) } })
        host.loginAndBind()
        assertTrue(host.await { done -> host.robot.ledger.putWanted(true, done) })
        assertTrue(host.ledger.table().wanted)
        // Once the server revokes the token, the next authorised call fails, which clears the
        // robot's stored token.
        host.ledger.revokeTokens()
        assertFalse(host.await { done -> host.robot.ledger.putWanted(false, done) })
        // After the token is cleared the call still reaches the server, and the test checks the
        // code it answers.
        assertEquals(1000, host.await<Int> { done -> host.robot.ledger.cha("u1", "甲") { code, _ -> done(code) } })
    }

    @Test
    fun panelShowsAndSavesTheSettingsAndTheServerSecondsApply() {
        host.loginAndBind()
        host.robot.attach(host.activity)
        // The panel's editors are bet seconds, claim seconds, start text and stop text, filled
        // from the defaults.
        val editors = host.panelRows().filterIsInstance<EditText>()
        assertEquals(listOf("30", "21", "开始投弹", "停止投弹"), editors.map { it.text.toString() })
        editors[1].setText("0")
        // A claim time of 0 is refused, so the tap answers 配置不合法 and nothing is started.
        assertEquals("配置不合法", host.tapStart())
        editors[0].setText("45")
        editors[1].setText("15")
        assertEquals("已开始抢庄", host.tapStart())
        // A second Robot on the same activity reads the same config file, which proves 45 was
        // saved.
        assertEquals(45, Robot(host.activity, host.chat, host.chat, host.chat, host.ledger.baseUrl).config.betSeconds)
        // Server-side seconds and pay password reach the config on the next table poll.
        host.ledger.setTimes(60, 25, "8888")
        host.idleUntil("the server's seconds") { host.robot.config.claimSeconds == 25 }
        assertEquals(60, host.robot.config.betSeconds)
        assertEquals("8888", host.robot.config.payPassword)
    }

    @Test
    fun startRefusesABusyStartAndAClosedTable() {
        seatedRound()
        val answers = Collections.synchronizedList(ArrayList<String>())
        // Two quick taps while a round is already open; the first answer recorded is the busy
        // message.
        repeat(2) { host.robot.start.tapStart { _, detail -> answers += detail } }
        host.idleUntil("both answers") { answers.size == 2 }
        assertEquals("正在开局", answers[0])
        host.ledger.closeSoftware(true)
        // Right after the server closes, the tap is refused with 软件已关闭.
        assertEquals("软件已关闭", host.tapStart())
        host.pass(3)
        // After a poll has carried the closed flag to the panel, the tap answers with
        // SOFTWARE_CLOSED_REPLY instead.
        assertEquals(SOFTWARE_CLOSED_REPLY, host.tapStart())
    }

    @Test
    fun bindingFollowsTheServerAndTheFilterPassesOnlyTheBoundGroup() {
        host.loginAndBind()
        host.chat.say("g-x", "u9", "丙", "hi")
        // With nothing bound in the store, the first group heard from is bound.
        assertEquals("g-x", host.robot.store.getBoundGroupId())
        host.robot.attach(host.activity)
        host.ledger.seatBanker(3, "老王", "u0", "grab", 500)
        assertEquals("已设庄直接开局", host.tapStart())
        // Tapping start syncs the binding from the server, replacing the group learned from chat.
        assertEquals(host.groupId, host.robot.store.getBoundGroupId())
        host.chat.say("g-x", "u9", "丙", "100")
        say("u1", "甲", "100")
        host.idleUntil("the stake reply") { replies().isNotEmpty() }
        // The message from the old group is dropped, so only u1's stake reaches the server.
        assertEquals(mapOf("u1" to 100), host.ledger.stakes())
        assertTrue(host.await { done -> host.robot.ledger.putReconBinding("g-r") { ok, _ -> done(ok) } })
        assertEquals("g-r", host.ledger.table().reconGroupId)
    }

    @Test
    fun tableWatchSendsEachPendingImageAndRunsARoundStartedElsewhere() {
        host.loginAndBind()
        say("u1", "甲", "hi")
        repeat(2) {
            host.ledger.setPendingSend("http://img/board2-9.png", "board2")
            // Each pending image is sent and acknowledged; the server then clears it, which lets
            // the same URL be sent once more.
            host.idleUntil("the pending image acked") { host.ledger.table().pendingSend == null }
            host.pass(3)
        }
        assertEquals(List(2) { "图片: http://img/board2-9.png" }, host.seen())
        host.ledger.seatBanker(3, "老王", "u0", "grab", 500)
        // The round is started on the server directly, not by a tap, and the table watch has to
        // pick it up.
        assertEquals(0, host.await<Int> { done -> host.robot.ledger.startRound { code, _ -> done(code) } })
        host.pass(3)
        say("u1", "甲", "100")
        host.idleUntil("the stake reply") { replies().isNotEmpty() }
        adminStops()
        say("u0", "老王", "开")
        host.idleUntil("the red packet") { host.seen().any { it.startsWith("红包: ") } }
        listOf("u1" to "甲", "u0" to "老王").forEach { (uid, nick) -> host.chat.open("packet-1", uid, nick) }
        host.idleUntil("the board2 image") { "图片: ${host.ledger.baseUrl}/img/board2-1.png" in host.seen() }
        host.idleUntil("the next round") { announce in host.seen() }
    }

    @Test
    fun stakesAndCancelsAreRelayedChatterIsIgnoredAndAClosedTableAnswers() {
        seatedRound()
        say("u1", "甲", "100")
        host.idleUntil("the stake reply") { replies().size == 1 }
        // Spaces around the cancel text are trimmed, and the following chatter is ignored.
        say("u1", "甲", " 取消 ")
        say("u1", "甲", "你好")
        host.idleUntil("the cancel reply") { replies().size == 2 }
        assertEquals("回复: 甲 已取消，合计 0", replies()[1])
        host.ledger.closeSoftware(true)
        say("u1", "甲", "50")
        host.idleUntil("the closed notice") { replies().size == 3 }
        assertEquals("回复: $SOFTWARE_CLOSED_REPLY", replies()[2])
        // The cancel removed the 100 and the closed table refused the 50, so no stakes remain.
        assertEquals(emptyMap<String, Int>(), host.ledger.stakes())
    }

    @Test
    fun stopNowStopsTheRoundAndCancelDropsTheWindow() {
        seatedRound()
        host.pass(3)
        host.robot.betWindow.stopNow()
        host.idleUntil("the banker asked", 0) { "庄家请指示" in host.seen() }
        // drop(1) skips the announcement; stopNow posts the stop text, the board1 image and the
        // prompt, and the server moves to await_signal.
        assertEquals(listOf("停止投弹", "图片: ${host.ledger.baseUrl}/img/board1-1.png", "庄家请指示"), host.seen().drop(1))
        assertEquals("await_signal", host.ledger.table().phase)
        // Stopping again repeats the stop text, but cancel drops the window before the banker is
        // asked twice.
        host.robot.betWindow.stopNow()
        host.robot.betWindow.cancel()
        host.idleUntil("the second stop text", 0) { count("停止投弹") == 2 }
        host.pass(2)
        assertEquals(1, count("庄家请指示"))
    }

    @Test
    fun onlyTheBankersOwnReplyIsReported() {
        seatedRound()
        adminStops()
        // 开 from a member who is not the banker leaves the packet unarmed.
        say("u1", "甲", "开")
        host.pass(1)
        assertFalse(host.ledger.table().packetArmed)
        say("u0", "老王", "不开")
        // The banker's 不开 is recorded as a refusal, with no next banker picked.
        host.idleUntil("the refusal") { host.ledger.table().bankerRefused }
        assertNull(host.ledger.table().nextBankerPlayerNo)
    }

    @Test
    fun aFailedPacketPlanAbortsTheRoundWithTheServersReplyAndGoesOn() {
        seatedRound()
        // The packet is sent before betting is stopped; the server's plan fails, so the round is
        // voided with the server's reply and the next round starts.
        host.robot.sendPacket.sendToGroupId(host.groupId, host.robot.start.activeSnapshot)
        host.idleUntil("the next round") { count(announce) == 2 }
        assertEquals(listOf("回复: 第1期作废：packet_failed"), replies())
        assertEquals(2, host.ledger.table().periodNo)
    }

    @Test
    fun aPausedTableEndsTheRoundWithoutTheNext() {
        seatedRound()
        // shouldContinue is set but paused wins, so the round ends and none follows.
        host.ledger.setFlags(shouldContinue = true, paused = true, halt = false)
        host.robot.continueRound.continueIfNeeded()
        host.idleUntil("the round ended") { host.ledger.table().phase == "idle" }
        host.pass(3)
        assertEquals(1, count(announce))
    }

    @Test
    fun otherLedgerCallsReachTheServer() {
        host.loginAndBind()
        val ledger = host.robot.ledger
        assertTrue(host.await { done -> ledger.putPacketNeedManual(true, done) })
        assertTrue(host.ledger.packetNeedManual)
        assertEquals("甲 第0期合计 0", host.await { done -> ledger.cha("u1", "甲") { _, reply -> done(reply) } })
        val rows = listOf(mapOf<String, Any?>("chatUserId" to "u1", "amountFen" to 88, "late" to true))
        // Backfill rows reach the server as given, including the late flag, for the period passed
        // in (7).
        assertEquals("append:7", host.await { done -> ledger.backfillClaims(rows, 7, null, null) { _, reply -> done(reply) } })
        val kept = host.ledger.backfills.getValue(7).getJSONObject(0)
        assertEquals("""{"chatUserId":"u1","amountFen":88,"late":true}""", kept.toString())
    }

    @Test
    fun robotLogKeepsTheNewestTailFeedsTheListenerAndResetsABigFile() {
        val heard = ArrayList<String>()
        // The log file starts just over 256 KiB, so the first write resets it before writing.
        val file = File.createTempFile("robot", ".log").apply { writeText("x".repeat(256 * 1024 + 1)) }
        RobotLog.listener = { heard += it }
        RobotLog.fileSink = file
        try {
            RobotLog.log("first")
            assertTrue(file.readText().startsWith("first\n"))
            // 201 lines are logged in all, so the 200-line tail no longer holds the first one,
            // while the listener heard every line.
            repeat(200) { RobotLog.log("m$it") }
            assertTrue("first" in heard)
            assertEquals(200, RobotLog.tail().size)
            assertFalse("first" in RobotLog.tail())
            assertEquals("abc", RobotLog.clip("abcdef", 3))
            // clip cuts to the length given and turns null into an empty string.
            assertEquals("", RobotLog.clip(null))
        } finally {
            RobotLog.listener = null
            RobotLog.fileSink = null
        }
        LoggingMessageSink().accept(InboundMessage("g-7", "u1", "甲", "hi", "text"))
        // LoggingMessageSink writes under RobotLog.TAG, which the Android log shadow records.
        assertTrue(ShadowLog.getLogsForTag(RobotLog.TAG).any { it.msg == "放行绑定群消息 groupId=g-7" })
    }
}
