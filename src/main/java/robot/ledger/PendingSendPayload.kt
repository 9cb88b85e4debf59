/*
 * An image the server asks the robot to send into the group; kind is board1 or board2.
 */
package robot.ledger

data class PendingSendPayload(
    val imageUrl: String,
    val kind: String,
)
