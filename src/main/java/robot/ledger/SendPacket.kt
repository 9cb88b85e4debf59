/*
 * Sends a red packet for one round. It asks the plan port for a share count and an amount, sends
 * the packet through the packet port, and then either starts claim collection or gives the round
 * up. Each send and each cancel bumps a generation counter, and every async callback checks it, so
 * results from a superseded send are dropped. Give-up paths use the onGiveUp handler if one is
 * set. Otherwise they abort the round through the plan port, reply in chat and ask continueRound
 * to continue.
 */
package robot.ledger

import kotlin.random.Random

import robot.chat.ChatPort
import robot.log.RobotLog

/**
 * 发红包；发包成功且有快照时启动 ClaimCollector 采集开包。
 */
class SendPacket(
    private val plan: PacketPlanPort,
    private val packet: PacketPort,
    private val chat: ChatPort,
) {
    var table: TablePort? = null
    var continueRound: ContinueRound? = null
    var claimCollector: ClaimCollector? = null
    /** 最近一次发包的份数 */
    var lastShareCount: Int = 0
    /**
     * Every callback compares its captured value with this counter and returns once the counter
     * has moved on.
     */
    private var generation: Int = 0
    /** 期望的开包 userId，传给 ClaimCollector */
    var expectedClaimIds: List<String> = emptyList()
    /**
     * Makes any in-flight fetch or send callbacks stale and stops a running claim collector.
     */
    fun cancel() {
        generation++
        claimCollector?.cancel()
    }

    enum class GiveUpReason { PACKET_FAILED, NO_PLAYERS }

    /**
     * [snapshot]：传给 ClaimCollector 的本局配置快照；为 null 时不启动采集。
     */
    fun sendToGroupId(groupId: String, snapshot: RoundConfigSnapshot? = null) {
        if (groupId.isEmpty()) {
            RobotLog.log("packet skip empty gid")
            return
        }
        unlessSoftwareClosed(table) {
            // Bumping before capturing makes an earlier send's callbacks stale. For example, send
            // A captures 1 and send B captures 2, so A's late result is ignored.
            generation++
            claimCollector?.cancel()
            val gen = generation
            plan.fetchPacket { code, shareCount, totalFen ->
                if (gen != generation) return@fetchPacket
                // A share count or amount of zero or less is a plan failure and goes to abort.
                // Exactly one share passes this check and is caught by the next one as NO_PLAYERS.
                if (code != 0 || shareCount < 1 || totalFen < 1) {
                    RobotLog.log("packet plan fail code=$code share=$shareCount fen=$totalFen")
                    abort(gen, groupId)
                    return@fetchPacket
                }
                // 份数不足 2 时放弃本局
                if (shareCount < 2) {
                    RobotLog.log("packet skip no idle players share=$shareCount gid=$groupId")
                    giveUp(groupId, GiveUpReason.NO_PLAYERS)
                    return@fetchPacket
                }
                // Recorded only after the share count has passed both checks.
                lastShareCount = shareCount
                // 在计划金额上随机多加 1..9 分
                val extra = (1..9).random(Random)
                // A planned 100 fen becomes a sent amount from 101 to 109.
                val send = totalFen + extra
                RobotLog.log("packet plan share=$shareCount fen=$totalFen extra=$extra send=$send gid=$groupId")
                packet.sendRedPacket(shareCount, send, groupId) { ok, packetId ->
                    if (gen != generation) return@sendRedPacket
                    // Blank ids become null, so the branch below covers both a null and an empty
                    // id.
                    val openId = packetId?.takeIf { it.isNotEmpty() }
                    RobotLog.log("sendRedPacket ok=${if (ok) 1 else 0} packetId=$packetId")
                    // ok 但没有 packetId 时不启动采集
                    if (ok && openId.isNullOrEmpty()) {
                        RobotLog.log("sendRedPacket ok but no own packetId，不开采集")
                        onSent?.invoke()
                        return@sendRedPacket
                    }
                    if (ok) {
                        onSent?.invoke()
                        // Collection needs both a collector and a snapshot, and onSent has already
                        // fired in either case.
                        if (claimCollector != null && snapshot != null) {
                            claimCollector?.start(snapshot, openId, groupId, expectedClaimIds, shareCount)
                        }
                    } else {
                        abort(gen, groupId)
                    }
                }
            }
        }
    }

    /**
     * 通用放弃：
     * 有 onGiveUp handler 优先走它；
     * 否则走 abortRound + chat + continueIfNeeded 兜底。
     */
    private fun giveUp(groupId: String, reason: GiveUpReason) {
        val handler = onGiveUp
        if (handler != null) {
            RobotLog.log("packet give up reason=$reason gid=$groupId")
            handler.invoke(groupId, reason)
            return
        }
        RobotLog.log("packet give up reason=$reason but no handler, abort round")
        // abort's fallback drops its callback once a cancel or a newer send moves the generation on.
        abort(generation, groupId)
    }

    /**
     * gen is the generation the send captured. It gates only the fallback abortRound callback, not
     * the handler call.
     */
    private fun abort(gen: Int, groupId: String) {
        RobotLog.log("packet abort gid=$groupId")
        val handler = onGiveUp
        if (handler != null) {
            handler.invoke(groupId, GiveUpReason.PACKET_FAILED)
            return
        }
        plan.abortRound("packet_failed") { c, r ->
            if (gen != generation) return@abortRound
            RobotLog.log("packet abort code=$c reply=${RobotLog.clip(r)}")
            if (c == 0 && !r.isNullOrEmpty()) chat.sendReply(r, groupId)
            continueRound?.continueIfNeeded()
        }
    }

    /** 发包成功（ok）后回调 */
    var onSent: (() -> Unit)? = null

    /** 发包失败或份数不足时的放弃回调 */
    var onGiveUp: ((gid: String, reason: GiveUpReason) -> Unit)? = null
}
