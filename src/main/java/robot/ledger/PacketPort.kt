/*
 * Sends a red packet into a group through the chat app; done gets success and the packet id.
 */
package robot.ledger

interface PacketPort {
    fun sendRedPacket(shareCount: Int, fen: Int, groupId: String, done: (ok: Boolean, packetId: String?) -> Unit)
}
