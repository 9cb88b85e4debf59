/*
 * The banker's reply as BankerSignalParser reads it: open, refuse, or open up to an amount.
 */
package robot.ledger

sealed class ParsedBankerSignal {
    object Accept : ParsedBankerSignal()

    object Refuse : ParsedBankerSignal()

    data class Cap(val amount: Int) : ParsedBankerSignal()
}
