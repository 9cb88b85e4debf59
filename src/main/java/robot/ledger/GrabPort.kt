/*
 * Callback contract for posting a banker grab, returning a code and the grab sequence number.
 */
package robot.ledger

interface GrabPort {
    fun grabRound(done: (code: Int, grabSeq: Int) -> Unit)
}
