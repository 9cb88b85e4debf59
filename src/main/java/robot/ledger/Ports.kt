/*
 * Gates an action on a table fetch: no port or a failed fetch still runs it; only a successful
 * snapshot flagged closed skips it.
 */
package robot.ledger

import robot.log.RobotLog

const val SOFTWARE_CLOSED_REPLY = "管理员关闭了软件，请联系管理员"

fun unlessSoftwareClosed(
    table: TablePort?,
    onClosed: (() -> Unit)? = null,
    thenDo: () -> Unit,
) {
    val port = table ?: run {
        thenDo()
        return
    }
    port.fetchTable { ok, snapshot ->
        if (ok && snapshot?.softwareClosed == true) {
            RobotLog.log("skip software closed")
            onClosed?.invoke()
        } else {
            thenDo()
        }
    }
}
