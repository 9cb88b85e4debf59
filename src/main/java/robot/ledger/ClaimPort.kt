/*
 * Reads a sent packet's claims from the chat app: the claim rows, whether every share is taken,
 * and the seconds from sending to the last claim once it is.
 */
package robot.ledger

interface ClaimPort {
    /** 每行含 chatUserId、nick、amountFen、claimedAt、luckKing；取不到时为 null。 */
    fun fetchClaims(packetId: String?, done: (List<Map<String, Any?>>?) -> Unit)

    fun packetFull(packetId: String?): Boolean

    fun finishedSec(packetId: String?): Int?
}
