/*
 * Fetches a table snapshot asynchronously and reports success with the snapshot.
 */
package robot.ledger

interface TablePort {
    fun fetchTable(done: (Boolean, TableSnapshot?) -> Unit)
}
