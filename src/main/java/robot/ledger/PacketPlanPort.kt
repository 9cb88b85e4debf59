/*
 * Callback contract for the red packet's plan (share count and amount in fen) and for aborting the
 * round with a reason, which returns a code and a reply text.
 */
package robot.ledger

interface PacketPlanPort {
    fun fetchPacket(done: (code: Int, shareCount: Int, totalFen: Int) -> Unit)

    fun abortRound(reason: String, done: (code: Int, replyText: String?) -> Unit)
}
