/*
 * Callback contract for ending a round, reporting an integer code.
 */
package robot.ledger

interface RoundEndPort {
    fun endRound(done: (code: Int) -> Unit)
}
