/*
 * Runs one betting round in a group. Opening stores the snapshot and group id. Stake messages are
 * relayed to the bet port, and the platform's replies are posted back. Stopping announces the
 * stop, obtains the board image and asks the banker for instructions. stopSeq is the shared
 * staleness token: open, cancel and both stop paths bump it, and every async callback captures its
 * value and quits once it has changed.
 */
package robot.ledger

import robot.access.AccessMessageRules
import robot.chat.ChatPort
import robot.chat.InboundMessage
import robot.log.RobotLog
import robot.sink.MessageSink

/**
 * 投注窗 + 停止。
 * - accept：原文下注 / 取消（无 @），平台回复发回原群。
 * - 停止投注 → 原群停止文案 + 发图 + 庄家请指示。
 */
class BetWindow(
    private val bet: BetPort,
    private val stop: RoundStopPort,
    private val chat: ChatPort,
    private val clock: ClockPort,
) : MessageSink {
    private var snapshot: RoundConfigSnapshot? = null
    private var groupId: String? = null
    var sendPacket: SendPacket? = null
    var table: TablePort? = null

    /** open / cancel / 停止时递增。 */
    private var generation: Int = 0

    /** open / cancel / 停止时递增；用于过滤过期的回调。 */
    private var stopSeq: Int = 0

    /**
     * 记录快照与群号并作废旧回调，随后等待管理员停止投注。
     */
    fun openWithSnapshot(snapshot: RoundConfigSnapshot, groupId: String) {
        // An empty group id leaves the previous round state untouched.
        if (groupId.isEmpty()) return
        RobotLog.log("bet window open gid=$groupId betSec=${snapshot.betSeconds}")
        // Any pending packet send from the previous round is cancelled before the new state is
        // stored.
        sendPacket?.cancel()
        this.snapshot = snapshot
        this.groupId = groupId
        generation++
        stopSeq++
        RobotLog.log("bet window waiting admin stop gid=$groupId")
    }

    /** 取消当前投注窗：作废旧回调并取消 [sendPacket]。 */
    fun cancel() {
        // With no opened snapshot there is nothing to invalidate, so cancel does nothing.
        if (snapshot == null) return
        generation++
        stopSeq++
        sendPacket?.cancel()
        RobotLog.log("bet window cancelled gid=${groupId}")
    }

    /** 手动停止：原群停止文案 → API → 回包有图则发图，再原群「庄家请指示」。 */
    fun stopNow() {
        if (snapshot == null) return
        val gid = groupId ?: return
        generation++
        fireStop(++stopSeq, gid)
    }

    /** 管理员已停止投注：原群发停止文案，再拉 board1 图发图并请庄家指示。 */
    fun onAdminStopped() {
        val gid = groupId ?: return
        generation++
        val seq = ++stopSeq
        RobotLog.log("admin stop gid=$gid seq=$seq")
        // Here the stop text is sent outside the unlessSoftwareClosed block, whereas fireStop
        // sends it inside.
        if (gid.isNotEmpty()) chat.sendText(STOP_TEXT, gid)
        unlessSoftwareClosed(table) {
            stop.fetchBoard1 { c, img ->
                if (seq != stopSeq) return@fetchBoard1
                RobotLog.log("board1 code=$c image=${if (img.isNullOrEmpty()) 0 else 1}")
                if (c != 0 || img.isNullOrEmpty()) return@fetchBoard1
                sendBoard1ThenPacket(seq, gid, img)
            }
        }
    }

    /** 停投：原群停止文案 → stopRound → 有图发图 / 无图拉 board1 再发。 */
    private fun fireStop(seq: Int, gid: String) {
        RobotLog.log("stop gid=$gid seq=$seq")
        unlessSoftwareClosed(table) {
        if (gid.isNotEmpty()) chat.sendText(STOP_TEXT, gid)
        // A non-zero code ends the sequence with only the stop text sent.
        stop.stopRound { code, image1Url ->
            if (seq != stopSeq) return@stopRound
            RobotLog.log("stop api code=$code image=${if (image1Url.isNullOrEmpty()) 0 else 1}")
            if (code != 0) return@stopRound
            if (!image1Url.isNullOrEmpty()) {
                sendBoard1ThenPacket(seq, gid, image1Url)
                return@stopRound
            }
            // 兜底：主图为空时拉 board1 再补发。
            stop.fetchBoard1 { c, img ->
                if (seq != stopSeq) return@fetchBoard1
                RobotLog.log("board1 code=$c image=${if (img.isNullOrEmpty()) 0 else 1}")
                if (c != 0 || img.isNullOrEmpty()) return@fetchBoard1
                sendBoard1ThenPacket(seq, gid, img)
            }
        }
        }
    }

    /** 发图后请庄家指示；发图失败仍问庄。 */
    private fun sendBoard1ThenPacket(seq: Int, gid: String, image1Url: String?) {
        // The banker prompt is sent inside the send callback, so it always follows the image
        // attempt; it is skipped only when the round has moved on.
        chat.sendImageUrl(image1Url, gid) { ok ->
            if (seq != stopSeq) return@sendImageUrl
            RobotLog.log("board1 image sent ok=${if (ok) 1 else 0} gid=$gid")
            if (!ok) RobotLog.log("board1 image send failed, still ask banker gid=$gid")
            chat.sendText(StartRound.ASK_BANKER_TEXT, gid)
        }
    }

    override fun accept(message: InboundMessage) {
        val uid = message.chatUserId ?: return
        val text = message.text ?: return
        val gid = message.groupId
        // Non-stake messages are dropped before the closed-software check, so ordinary chatter
        // never triggers the closed notice.
        if (!isStakeText(text)) return
        unlessSoftwareClosed(table, {
            if (!gid.isNullOrEmpty()) chat.sendReply(SOFTWARE_CLOSED_REPLY, gid)
        }) {
            RobotLog.log("bet uid=$uid text=$text gid=$gid")
            if (AccessMessageRules.isCancelText(text)) RobotLog.log("bet cancel uid=$uid gid=$gid")
            bet.bet(uid, text, message.nick) { code, reply ->
                RobotLog.log("bet reply code=$code text=$reply")
                // Failed calls and empty replies stay silent; a reply is posted only when the
                // message carried a group id.
                if (code != 0 || reply.isNullOrEmpty()) return@bet
                if (gid != null && gid.isNotEmpty()) chat.sendReply(reply, gid)
            }
        }
    }

    companion object {
        /** 原群停止投注时发送的文案。 */
        const val STOP_TEXT: String = "停止投弹"

        /** 投注窗内原文下注：首位非 0 的纯数字，或取消文本。 */
        fun isStakeText(text: String?): Boolean {
            if (AccessMessageRules.isCancelText(text)) return true
            val t = text?.trim().orEmpty()
            // Only digits with a non-zero lead pass: 100 passes, while 0100, 1.5 and 10a fail, and
            // trimming lets " 20 " pass.
            return t.isNotEmpty() && t[0] in '1'..'9' && t.all { it in '0'..'9' }
        }
    }
}
