/*
 * The robot's start: creates the real classes from what the host hands in, joins them, logs in to
 * the ledger, attaches the panel to the host's activity and, after the first login, keeps the table
 * watch going. The clock is a Handler on the main looper, so every delayed step runs there.
 */
package robot.android

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import robot.bind.BindingSync
import robot.bind.BoundGroupFilter
import robot.bind.PrefsBoundGroupStore
import robot.chat.ChatPort
import robot.chat.InboundMessage
import robot.ledger.BankerSignal
import robot.ledger.BetWindow
import robot.ledger.ClaimCollector
import robot.ledger.ClaimPort
import robot.ledger.ClockPort
import robot.ledger.ContinueRound
import robot.ledger.HttpLedgerPort
import robot.ledger.PacketPort
import robot.ledger.PendingSendPayload
import robot.ledger.RobotSecrets
import robot.ledger.RoundConfig
import robot.ledger.RoundStopPort
import robot.ledger.SendPacket
import robot.ledger.StartRound
import robot.ledger.TableSnapshot
import robot.log.RobotLog
import robot.sink.LoggingMessageSink
import robot.sink.MessageSink

/**
 * 机器人装配：创建并连接各部件，登录台账，挂面板，轮询桌面。
 */
class Robot(
    context: Context,
    private val chat: ChatPort,
    packet: PacketPort,
    claims: ClaimPort,
    baseUrl: String = RobotSecrets.BASE_URL,
) {
    /**
     * Holds the login token; login sets it, and the second lambda handed to the ledger below sets
     * it back to null. While it is null, the ledger falls back to the built-in token.
     */
    @Volatile private var token: String? = null
    /**
     * Newest snapshot from onTable. BankerSignal reads it lazily through a lambda, and stopPort
     * reads its period, so both see whatever the last poll brought.
     */
    @Volatile private var latest: TableSnapshot? = null
    /**
     * Read and set only inside synchronized(this) in login, so the table watch loop is started at
     * most once.
     */
    private var watching = false
    /** 已报过停止的期号：机器人自己停投或已报管理员停投，每期只报一次。 */
    @Volatile private var stoppedPeriod: Int? = null
    /**
     * Period and packetRetrySeq of the last packet sent. A new retry sequence in the same period
     * counts as new: (3, 0) and then (3, 1) sends twice.
     */
    private var lastArmed: Pair<Int, Int>? = null
    /**
     * Last pending image handed to chat. It is cleared when the server drops the pending send or
     * the send fails, so the same payload can go out again.
     */
    private var lastPending: PendingSendPayload? = null

    /**
     * Every delayed block is posted to the main looper. seconds * 1000L is computed as a Long
     * before it reaches postDelayed.
     */
    val clock = object : ClockPort {
        private val handler = Handler(Looper.getMainLooper())
        override fun afterSeconds(seconds: Int, block: () -> Unit) {
            handler.postDelayed({ block() }, seconds * 1000L)
        }
    }
    /**
     * The token lambda is read on each ledger call, so a login, an expiry or a cleared token takes
     * effect on the next request.
     */
    val ledger = HttpLedgerPort(baseUrl, {
        // 未登录时用内置 token；过期即视为无 token。
        val t = token ?: RobotSecrets.TOKEN
        if (HttpLedgerPort.jwtExpired(t)) "" else t
    }, { token = null })
    val store = PrefsBoundGroupStore(context)
    val config = RoundConfig(File(context.filesDir, "round_config.json"))
    /**
     * The same HttpLedgerPort serves as three of StartRound's ports, and as table, settle and end
     * ports further down.
     */
    val start = StartRound(store, ledger, ledger, ledger, chat, config)
    /**
     * Everything is delegated to the ledger except stopRound. It records the current period before
     * stopping, so the next await_signal poll for that period does not report the stop a second
     * time. If no snapshot has arrived yet, it records null.
     */
    private val stopPort = object : RoundStopPort by ledger {
        override fun stopRound(done: (code: Int, message: String?) -> Unit) {
            stoppedPeriod = latest?.periodNo
            ledger.stopRound(done)
        }
    }
    val betWindow = BetWindow(ledger, stopPort, chat, clock)
    val sendPacket = SendPacket(ledger, packet, chat)
    val claimCollector = ClaimCollector(claims, ledger, clock)
    val continueRound = ContinueRound(ledger, ledger, start)
    val bankerSignal = BankerSignal({ latest }, ledger)
    private val logging = LoggingMessageSink()
    /**
     * Each message that passes the bound-group filter goes to logging, the bet window and the
     * banker signal, in that order.
     */
    val filter = BoundGroupFilter(store, MessageSink {
        logging.accept(it)
        betWindow.accept(it)
        bankerSignal.accept(it)
    })

    /**
     * These links are set after construction because the parts point at each other in a cycle:
     * start → betWindow → sendPacket → claimCollector → continueRound → start. All of them are in
     * place before the constructor returns.
     */
    init {
        start.bindingSync = BindingSync(ledger, store)
        start.betWindow = betWindow
        betWindow.table = ledger
        betWindow.sendPacket = sendPacket
        sendPacket.table = ledger
        sendPacket.claimCollector = claimCollector
        sendPacket.continueRound = continueRound
        claimCollector.chat = chat
        claimCollector.settle = ledger
        claimCollector.continueRound = continueRound
    }

    /** 宿主的入站入口：每条群消息交给绑定群过滤。 */
    fun onInbound(message: InboundMessage) = filter.onInbound(message)

    fun login(username: String, password: String, done: (Boolean, String?) -> Unit) {
        ledger.login(username, password) { ok, tokenOrMessage ->
            RobotLog.log("login ok=$ok")
            if (ok) {
                token = tokenOrMessage
                // also reads the old flag before setting it, under the lock. Only the first
                // successful login gets true.
                val first = synchronized(this) { !watching.also { watching = true } }
                if (first) watch()
            }
            // done is called for failures as well; on failure the second value is the server's
            // message rather than a token.
            done(ok, tokenOrMessage)
        }
    }

    fun attach(activity: Activity) = RoundConfigPanel.attach(activity, config, start)

    /**
     * Each fetch schedules the next one whether or not it succeeded. One fetch is outstanding at a
     * time, and the loop never ends.
     */
    private fun watch() {
        clock.afterSeconds(ClaimCollector.POLL_SECONDS) {
            ledger.fetchTable { ok, snap ->
                if (ok && snap != null) onTable(snap)
                watch()
            }
        }
    }

    /** 每次拿到桌面快照：更新状态，并在已绑定群时推进抢庄、开投注、停投、发包与补发图。 */
    private fun onTable(snap: TableSnapshot) = synchronized(this) {
        latest = snap
        RoundConfigPanel.softwareClosed = snap.softwareClosed
        config.applyRemote(snap.betSeconds, snap.claimSeconds, snap.payPassword)
        // Remote seconds and the closed flag apply even without a bound group; without one, the
        // rest of the round steps are skipped.
        val gid = store.getBoundGroupId() ?: return@synchronized
        when (snap.phase) {
            "grab" -> {
                if (start.claimGrabAnnounce(snap.grabSeq)) chat.sendText(StartRound.GRAB_TEXT, gid)
                start.openIfBankerReady(snap, gid)
            }
            "betting" -> start.openFromTable(snap, gid)
            "await_signal" -> if (snap.periodNo != stoppedPeriod) {
                stoppedPeriod = snap.periodNo
                betWindow.onAdminStopped()
            }
        }
        // The packet is sent when the table says it is armed and this pair differs from the last
        // one sent.
        val armed = snap.periodNo to snap.packetRetrySeq
        if (snap.packetArmed && armed != lastArmed) {
            lastArmed = armed
            sendPacket.expectedClaimIds = snap.claimExpectIds
            // If no round is active, the saved config supplies the settings.
            sendPacket.sendToGroupId(gid, start.activeSnapshot ?: config.snapshot())
        }
        val pending = snap.pendingSend
        // This reset lets a later payload equal to the previous one be sent again; the job test
        // sends the same URL twice and sees two images.
        if (pending == null) lastPending = null
        if (pending != null && pending != lastPending) {
            lastPending = pending
            // A failed send clears lastPending, so the next poll retries it. A successful send is
            // acknowledged to the server.
            chat.sendImageUrl(pending.imageUrl, gid) { sent ->
                if (sent) ledger.ackPendingSend { RobotLog.log("pending send ack code=$it") } else lastPending = null
            }
        }
    }
}
