/*
 * Ends the current round, then reads the table and, when the server says to go on and neither
 * pauses nor halts, starts the next round with the seated banker.
 */
package robot.ledger

import robot.log.RobotLog

/**
 * 本局结束 → 查桌 → 需要继续则由已有庄家开下一局。
 */
class ContinueRound(
    private val table: TablePort,
    private val end: RoundEndPort,
    private val start: StartRound,
) {
    fun continueIfNeeded() {
        end.endRound { code ->
            RobotLog.log("round end code=$code")
            table.fetchTable { ok, snap ->
                if (!ok || snap == null || !snap.shouldContinue || snap.paused || snap.halt) return@fetchTable
                start.continueSeated(snap)
            }
        }
    }
}
