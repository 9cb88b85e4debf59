/*
 * Immutable copy of the round timing and text settings, without the password.
 */
package robot.ledger

data class RoundConfigSnapshot(
    val betSeconds: Int,
    val claimSeconds: Int,
    val startText: String,
    val stopText: String,
)
