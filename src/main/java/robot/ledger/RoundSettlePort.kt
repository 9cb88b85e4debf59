/*
 * Callback contract for fetchBoard2 and for settling a round, each returning a code and an optional
 * message.
 */
package robot.ledger

interface RoundSettlePort {
    fun fetchBoard2(done: (code: Int, message: String?) -> Unit)

    fun settleRound(done: (code: Int, message: String?) -> Unit)
}
