/*
 * Callback contract for submitting a packet's claim rows, returning a code.
 */
package robot.ledger

interface ClaimSubmitPort {
    fun submitClaims(
        records: List<Map<String, Any?>>,
        packetOpenedAt: String?,
        packetElapsedSec: Int?,
        done: (Int) -> Unit,
    )
}
