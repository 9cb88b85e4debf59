/*
 * Holds compile-time constants for an API token and a service base address.
 */
package robot.ledger

object RobotSecrets {
    const val TOKEN: String = ""
    const val BASE_URL: String = "https://api.robot-ledger.example"
}
