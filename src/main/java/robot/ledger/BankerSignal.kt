/*
 * Watches group messages while a table waits on the banker, and forwards the banker's own open,
 * refuse or capped-open reply to the port. Each message is checked against a fresh snapshot, so
 * the phase and the banker id are read anew on every call.
 */
package robot.ledger

import robot.chat.InboundMessage
import robot.log.RobotLog
import robot.sink.MessageSink

/**
 * 监听庄家本人消息并解析开 / 不开 / 开 N，执行 bankerSignal。
 */
class BankerSignal(
    private val snapshot: () -> TableSnapshot?,
    private val port: BankerSignalPort,
) : MessageSink {
    @Volatile
    var enabled: Boolean = true

    override fun accept(message: InboundMessage) {
        if (!enabled) return
        val snap = snapshot() ?: return
        if (snap.phase != "await_signal" && snap.phase != "await_open") return
        val bankerId = snap.bankerChatUserId?.trim().orEmpty()
        val sender = message.chatUserId?.trim().orEmpty()
        // Both ids are trimmed, and a blank value on either side drops the message, so nothing
        // matches when the table has no banker id.
        if (bankerId.isEmpty() || sender.isEmpty() || sender != bankerId) return
        val signal = BankerSignalParser.parse(message.text, message.kind) ?: return
        val (kind, cap) = when (signal) {
            ParsedBankerSignal.Accept -> "accept" to null
            is ParsedBankerSignal.Cap -> "cap" to signal.amount
            ParsedBankerSignal.Refuse -> "refuse" to null
        }
        RobotLog.log("banker signal kind=$kind cap=${cap ?: "-"} uid=$sender")
        port.signalBanker(kind, cap) { code ->
            RobotLog.log("banker signal api code=$code kind=$kind")
        }
    }
}
