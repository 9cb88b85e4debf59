/*
 * Callback contract for looking up a member's bets, returning a code and a reply text.
 */
package robot.ledger

interface ChaPort {
    fun cha(chatUserId: String, nick: String?, done: (Int, String?) -> Unit)
}
