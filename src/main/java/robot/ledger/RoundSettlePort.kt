/*
 * Callback contract for fetchBoard2 and for settling a round, each returning an optional code and
 * message.
 */
package robot.ledger

interface RoundSettlePort {
    fun fetchBoard2(done: (code: Int?, message: String?) -> Unit)

    fun settleRound(done: (code: Int?, message: String?) -> Unit)
}
