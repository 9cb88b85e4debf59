/*
 * Callback contract for starting a round, returning an optional code and open period id.
 */
package robot.ledger

interface RoundStartPort {
    fun startRound(done: (code: Int?, openPeriodId: Int?) -> Unit)
}
