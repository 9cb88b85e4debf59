/*
 * Stand-in for the chat app (the host that delivers group messages and carries out the robot's
 * sends, red packets and their claims), for the tests and the start example only. It keeps and
 * prints what each group sees, lets members speak through the listener the host sets, splits each
 * red packet at random and hands out its shares as members open it.
 */
package stubs

import java.time.Instant
import kotlin.random.Random
import robot.chat.ChatPort
import robot.chat.InboundMessage
import robot.ledger.ClaimPort
import robot.ledger.PacketPort

class ChatStandIn : ChatPort, PacketPort, ClaimPort {
    private class Claim(val chatUserId: String, val nick: String, val amountFen: Int, val atMs: Long)

    private class Packet(val groupId: String, val shares: List<Int>, val sentMs: Long) {
        val claims = ArrayList<Claim>()
        val full get() = claims.size == shares.size
    }

    private val groups = HashMap<String, MutableList<String>>()
    private val packets = LinkedHashMap<String, Packet>()

    /** The robot's inbound entry, set by the host. */
    var listener: ((InboundMessage) -> Unit)? = null

    fun seen(groupId: String): List<String> = synchronized(this) { groups[groupId].orEmpty().toList() }

    private fun show(groupId: String, line: String) = synchronized(this) {
        groups.getOrPut(groupId) { ArrayList() } += line
        println("[群 $groupId] $line")
    }

    override fun sendText(text: String, groupId: String) = show(groupId, text)

    override fun sendReply(text: String, groupId: String) = show(groupId, "回复: $text")

    override fun sendImageUrl(url: String?, groupId: String, done: (Boolean) -> Unit) {
        if (url.isNullOrBlank()) return done(false)
        show(groupId, "图片: $url")
        done(true)
    }

    /** A member speaks in a group. */
    fun say(groupId: String, chatUserId: String, nick: String, text: String?, kind: String = "text") {
        listener?.invoke(InboundMessage(groupId, chatUserId, nick, text, kind))
    }

    override fun sendRedPacket(shareCount: Int, fen: Int, groupId: String, done: (ok: Boolean, packetId: String?) -> Unit) {
        if (shareCount < 1 || fen < shareCount) return done(false, null)
        val cuts = sortedSetOf<Int>()
        while (cuts.size < shareCount - 1) cuts += Random.nextInt(1, fen)
        val shares = (listOf(0) + cuts + fen).zipWithNext { a, b -> b - a }
        val id = synchronized(this) { "packet-${packets.size + 1}".also { packets[it] = Packet(groupId, shares, System.currentTimeMillis()) } }
        show(groupId, "红包: $id ${shareCount}份 ${fen}分")
        done(true, id)
    }

    /** A member opens a packet and takes the next share; null once it is full or already opened by them. */
    fun open(packetId: String, chatUserId: String, nick: String): Int? {
        val (groupId, amount) = synchronized(this) {
            val packet = packets[packetId] ?: return null
            if (packet.full || packet.claims.any { it.chatUserId == chatUserId }) return null
            packet.groupId to packet.shares[packet.claims.size].also { packet.claims += Claim(chatUserId, nick, it, System.currentTimeMillis()) }
        }
        show(groupId, "$nick 领取了红包 ${amount}分")
        return amount
    }

    fun lastPacketId(): String? = synchronized(this) { packets.keys.lastOrNull() }

    override fun fetchClaims(packetId: String?, done: (List<Map<String, Any?>>?) -> Unit) {
        val rows = synchronized(this) {
            val packet = packets[packetId] ?: return@synchronized null
            val king = if (packet.full) packet.claims.maxByOrNull { it.amountFen } else null
            packet.claims.map {
                mapOf(
                    "chatUserId" to it.chatUserId,
                    "nick" to it.nick,
                    "amountFen" to it.amountFen,
                    "claimedAt" to Instant.ofEpochMilli(it.atMs).toString(),
                    "luckKing" to (it === king),
                )
            }
        }
        done(rows)
    }

    override fun packetFull(packetId: String?): Boolean = synchronized(this) { packets[packetId]?.full == true }

    override fun finishedSec(packetId: String?): Int? = synchronized(this) {
        val packet = packets[packetId]?.takeIf { it.full } ?: return null
        ((packet.claims.last().atMs - packet.sentMs) / 1000).toInt()
    }
}
