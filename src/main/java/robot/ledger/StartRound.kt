/*
 * Starts a round for the bound chat group in one of two ways: it posts a banker grab, or, when the
 * table already names a banker, it starts the round directly, announces it and opens the bet
 * window. tapStart optionally refreshes the binding, resolves the group id, fetches the table and
 * then picks one of those paths. Table-polling callers use openIfBankerReady and openFromTable,
 * which skip any (group, period) that has already been opened. All mutable flags are guarded by
 * startLock, so user taps and server callbacks cannot start or open the same round twice.
 */
package robot.ledger

import java.util.concurrent.atomic.AtomicBoolean
import robot.bind.BindingSync
import robot.bind.BoundGroupStore
import robot.chat.ChatPort
import robot.log.RobotLog

/**
 * 开局入口：抢庄、已有庄家直接开局、开投注。
 */
class StartRound(
    private val store: BoundGroupStore,
    private val table: TablePort,
    private val roundStart: RoundStartPort,
    private val grab: GrabPort,
    private val chat: ChatPort,
    private val config: RoundConfig
) {
    companion object {
        const val GRAB_TEXT = "开始抢庄"
        const val ASK_BANKER_TEXT = "庄家请指示"
        /** 抢庄提示静音窗口默认值（毫秒） */
        const val GRAB_ANNOUNCE_MUTE_MS = 3_000L
    }

    /** 静音窗口长度，毫秒，可调整 */
    var grabAnnounceMuteMs: Long = GRAB_ANNOUNCE_MUTE_MS
    /** 最近一次认领的抢庄提示序号 */
    @Volatile var lastGrabSeq: Int = -1
    private var muteGrabAnnounceUntilMs = 0L

    /**
     * 尝试认领抢庄提示发送名额。
     * seq 未更新或处于静音窗口内 → false。
     */
    fun claimGrabAnnounce(seq: Int): Boolean {
        if (seq <= 0) return false
        synchronized(startLock) {
            // Sequence numbers must strictly increase, and a seq is recorded before the mute
            // check, so a muted seq is still used up. With a 3000 ms window: seq 5 at t=0 is
            // claimed and mutes until 3000; seq 6 at t=1000 returns false but becomes lastGrabSeq;
            // seq 7 at t=3500 is claimed.
            if (seq <= lastGrabSeq) return false
            lastGrabSeq = seq
            val now = System.currentTimeMillis()
            if (now < muteGrabAnnounceUntilMs) {
                RobotLog.log("grab announce mute seq=$seq")
                return false
            }
            muteGrabAnnounceUntilMs = now + grabAnnounceMuteMs
            return true
        }
    }

    /** 清除抢庄提示静音窗口 */
    fun clearGrabAnnounceMute() {
        synchronized(startLock) {
            // Lets the next newer seq be claimed at once; lastGrabSeq is kept, so older seqs are
            // still refused.
            muteGrabAnnounceUntilMs = 0L
        }
    }


    /**
     * True while a tap or seated start is running; it is cleared by finish or by the startSeated
     * callbacks.
     */
    @Volatile var inFlight = false
        private set
    /** 是否可开局 */
    @Volatile var sessionActive = true
    /**
     * Single monitor for inFlight, sessionActive, lastOpened, lastGrabSeq and the mute deadline.
     */
    private val startLock = Any()
    /** 最近已开投注的 (groupId, periodNo)，防止重复开投注 */
    private var lastOpened: Pair<String, Int>? = null
    /** 当前局的配置快照 */
    var activeSnapshot: RoundConfigSnapshot? = null
        private set
    var bindingSync: BindingSync? = null
    var betWindow: BetWindow? = null

    /** 当前群 id，优先于 boundGroupId */
    var currentGroupId: (() -> String?)? = null

    fun tapStart(done: ((Boolean, String) -> Unit)? = null) {
        val busy = synchronized(startLock) {
            if (inFlight) {
                true
            } else {
                // A new session after a stop forgets lastOpened, so a period opened earlier can be
                // opened again.
                if (!sessionActive) lastOpened = null
                inFlight = true
                sessionActive = true
                false
            }
        }
        if (busy) {
            RobotLog.log("start busy")
            done?.invoke(false, "正在开局"); return
        }
        // Guards against fetchTable calling back more than once, so only the first usable snapshot
        // goes on to grab or start.
        var grabPosted = false
        fun afterBind() {
            val gid = resolvedGroupId()
            RobotLog.log("grab tap gid=$gid")
            if (gid.isNullOrEmpty()) {
                finish(false, "请先绑定此群", done); return
            }
            // Persists the resolved id, and the grab callback later checks that it is still bound.
            store.setBoundGroupId(gid)
            table.fetchTable { ok, snap ->
                if (!ok || snap == null) {
                    finish(false, "连不上服务器", done); return@fetchTable
                }
                if (snap.softwareClosed) {
                    finish(false, "软件已关闭", done); return@fetchTable
                }
                val firstGrab = synchronized(startLock) {
                    if (grabPosted) false else { grabPosted = true; true }
                }
                if (!firstGrab) return@fetchTable
                val nextBanker = snap.nextBankerPlayerNo
                if (nextBanker != null && nextBanker > 0) {
                    RobotLog.log("grab tap 已有庄家 banker=$nextBanker 直接开局")
                    // Passing onDone lets startSeated reuse the inFlight flag this tap already
                    // holds instead of treating it as busy.
                    startSeated(snap, gid) { code ->
                        if (code == 0) {
                            finish(true, "已设庄直接开局", done)
                        } else {
                            finish(false, "开局失败", done)
                        }
                    }
                    return@fetchTable
                }
                grab.grabRound { code, seq ->
                    if (code != 0) {
                        finish(
                            false,
                            if (code == 1001) "软件已关闭" else "开始抢庄失败",
                            done
                        )
                        return@grabRound
                    }
                    val boundGid = store.getBoundGroupId()
                    // Fails if the bound group changed to another id while the grab request was
                    // pending.
                    if (boundGid.isNullOrEmpty() || boundGid != gid) {
                        finish(false, "开局失败", done); return@grabRound
                    }
                    if (!sessionActive) {
                        finish(false, "已停止", done); return@grabRound
                    }
                    // Fixes the config at grab time, so a later openFromTable uses the same
                    // settings for this round.
                    activeSnapshot = config.snapshot()
                    RobotLog.log("grab result seq=$seq last=$lastGrabSeq")
                    finish(true, "已开始抢庄", done)
                }
            }
        }
        // When a BindingSync is attached, the binding is refreshed before the group id is
        // resolved.
        val sync = bindingSync
        if (sync != null) {
            sync.refreshThen { afterBind() }
        } else {
            afterBind()
        }
    }

    fun openIfBankerReady(snap: TableSnapshot, groupId: String) {
        // Acts only in the grab phase; startSeated itself rejects snapshots without a positive
        // banker number.
        if (snap.phase != "grab") return
        startSeated(snap, groupId)
    }

    /**
     * phase=betting 且本局未开过 → 开投注。
     */
    fun openFromTable(snap: TableSnapshot, groupId: String): Boolean {
        if (snap.phase != "betting" || !snap.roundActive || snap.periodNo <= 0) return false
        // Needs the betting phase, an active round and a positive period; without a grab-time
        // snapshot it takes a fresh config snapshot.
        return openOnce(groupId, snap.periodNo, snap.announceText, activeSnapshot ?: config.snapshot(), fromTable = true)
    }

    private fun openOnce(
        groupId: String,
        periodNo: Int,
        announce: String?,
        shot: RoundConfigSnapshot,
        fromTable: Boolean
    ): Boolean {
        synchronized(startLock) {
            if (!sessionActive) return false
            // Table-driven opens are skipped while a start is in flight, or when the period is not
            // newer for the same group. With lastOpened=(g,12), period 12 is refused and period 13
            // opens. Direct opens always record.
            if (fromTable) {
                if (inFlight) return false
                val last = lastOpened
                if (last != null && last.first == groupId && periodNo <= last.second) return false
            }
            lastOpened = groupId to periodNo
        }
        // The announcement text is sent before the bet window opens.
        if (!announce.isNullOrEmpty()) {
            chat.sendText(announce, groupId)
        }
        betWindow?.openWithSnapshot(shot, groupId)
        return true
    }

    /** 已有庄家时继续开局，使用当前群 id。 */
    fun continueSeated(snap: TableSnapshot) {
        val gid = resolvedGroupId()
        if (gid.isNullOrEmpty()) {
            RobotLog.log("continue seated 没有群")
            return
        }
        startSeated(snap, gid)
    }

    /**
     * 庄家已就位：开局 → 宣告 → 开投注。
     */
    private fun startSeated(snap: TableSnapshot, groupId: String, onDone: ((Int) -> Unit)? = null) {
        val banker = snap.nextBankerPlayerNo
        val begin = synchronized(startLock) {
            // Without onDone, a start already in flight makes this call refuse; with onDone, the
            // caller's own inFlight is reused.
            if (!sessionActive || (inFlight && onDone == null)) return@synchronized false
            if (groupId.isEmpty() || snap.softwareClosed || snap.roundActive || banker == null || banker <= 0) {
                return@synchronized false
            }
            inFlight = true
            true
        }
        if (!begin) {
            // onDone gets 0 only when the snapshot shows an active round with a valid banker and
            // the software still open; otherwise it gets -1.
            val fail = !snap.roundActive || banker == null || banker <= 0 || snap.softwareClosed
            onDone?.invoke(if (fail) -1 else 0)
            return
        }
        val kind = snap.bankerKind
        val amount = snap.bankerAmount
        RobotLog.log("start seated banker=$banker kind=$kind amount=$amount")
        val announce = formatAnnounce(snap)
        // 只处理第一次成功回调，之后重复的成功回调忽略
        val done = AtomicBoolean(false)
        roundStart.startRound { code, serverPeriod ->
            if (code != 0) {
                RobotLog.log("start seated fail code=$code")
                synchronized(startLock) { inFlight = false }
                onDone?.invoke(code)
                return@startRound
            }
            if (!done.compareAndSet(false, true)) return@startRound
            if (!sessionActive) {
                synchronized(startLock) { inFlight = false }
                onDone?.invoke(-1)
                return@startRound
            }
            val shot = config.snapshot()
            activeSnapshot = shot
            // The server period is preferred; otherwise it is the snapshot period plus one, at
            // least 1: periodNo 41 gives 42, and 0 gives 1.
            val period = serverPeriod ?: (snap.periodNo + 1).coerceAtLeast(1)
            // fromTable=false skips the inFlight and lastOpened checks, because this method holds
            // inFlight itself.
            openOnce(groupId, period, announce, shot, fromTable = false)
            synchronized(startLock) { inFlight = false }
            onDone?.invoke(0)
        }
    }

    /**
     * 庄家宣告：「昵称 包/抢 金额」+ 最低投弹 + 开始投弹；
     * 缺少庄家或金额时只报「开始投弹」。
     */
    private fun formatAnnounce(snap: TableSnapshot): String {
        val banker = snap.nextBankerPlayerNo
        // 昵称为空时退回庄家编号
        val name = snap.bankerNick?.trim().orEmpty().ifEmpty {
            if (banker != null && banker > 0) "#$banker" else ""
        }
        val amount = snap.bankerAmount
        // Any bankerKind other than "pack" is shown as 抢.
        val act = if (snap.bankerKind == "pack") "包" else "抢"
        // Example: blank nick, banker 3, amount 500, kind pack gives "#3 包 500", then the minimum
        // line, then 开始投弹. An amount of 0 or null gives only 开始投弹.
        return if (name.isNotEmpty() && amount != null && amount > 0) {
            "$name $act $amount\n" +
                "最低投弹 20\n" +
                "开始投弹"
        } else {
            "开始投弹"
        }
    }

    private fun resolvedGroupId(): String? {
        // The lookup wins when it is non-blank after trimming; otherwise the trimmed stored id is
        // used, which may still be null or empty.
        val fromLookup = currentGroupId?.invoke()?.trim()
        if (!fromLookup.isNullOrEmpty()) return fromLookup
        return store.getBoundGroupId()?.trim()
    }

    private fun finish(ok: Boolean, reason: String, done: ((Boolean, String) -> Unit)?) {
        RobotLog.log("start result ok=${if (ok) 1 else 0} reason=$reason")
        // Every ending of tapStart passes through here, which releases inFlight before reporting.
        synchronized(startLock) { inFlight = false }
        done?.invoke(ok, reason)
    }
}
