/*
 * Runs a block once after a delay in whole seconds.
 */
package robot.ledger

interface ClockPort {
    fun afterSeconds(seconds: Int, block: () -> Unit)
}
