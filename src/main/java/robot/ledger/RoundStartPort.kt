/*
 * Callback contract for starting a round, returning a code and an optional open period id.
 */
package robot.ledger

interface RoundStartPort {
    fun startRound(done: (code: Int, openPeriodId: Int?) -> Unit)
}
