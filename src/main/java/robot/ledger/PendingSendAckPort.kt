/*
 * Callback contract for telling the server that its pending image was sent, returning a code.
 */
package robot.ledger

interface PendingSendAckPort {
    fun ackPendingSend(done: (Int) -> Unit)
}
