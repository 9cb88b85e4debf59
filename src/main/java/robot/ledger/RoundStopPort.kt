/*
 * Callback contract for fetchBoard1 and for stopping a round, each returning a code and an optional
 * message.
 */
package robot.ledger

interface RoundStopPort {
    fun fetchBoard1(done: (code: Int, message: String?) -> Unit)

    fun stopRound(done: (code: Int, message: String?) -> Unit)
}
