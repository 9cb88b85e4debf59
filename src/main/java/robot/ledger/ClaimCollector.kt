/*
 * Polls the claims for one packet every 2 s until there are enough valid rows or the packet is
 * full. It then marks late rows, submits them and settles the round to get an image, falling back
 * to fetching board2 if settlement returns none. It sends the image to the group and, 3 s later,
 * asks continueRound to carry on. start and cancel bump a generation counter, and every async
 * callback captures the value it was scheduled with and does nothing once it no longer matches, so
 * callbacks from an earlier round cannot act on the current one.
 */
package robot.ledger

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import robot.chat.ChatPort
import robot.log.RobotLog

/**
 * 领取 → 轮询 → 提交 → 结算 → 发图 → 等 3s → 下一轮。
 * 静态工具见文件底部 companion。
 */
class ClaimCollector(
    private val claims: ClaimPort,
    private val submit: ClaimSubmitPort,
    private val clock: ClockPort,
) {
  /**
   * These are set from outside; if settle is null when submission succeeds, the round goes no
   * further, and a null chat is treated as a failed send.
   */
  var chat: ChatPort? = null
  var settle: RoundSettlePort? = null
  var continueRound: ContinueRound? = null

  private var listening = false
  /**
   * Set once finish begins, so a poll callback that arrives later cannot submit the same round a
   * second time.
   */
  private var collecting = false
  private var collectionStarted = false
  private var gaveUp = false
  private var generation = 0
  private var pid: String? = null
  private var gid: String? = null
  /**
   * This is the count of cleaned rows that counts as complete; start sets it to at least 1.
   */
  private var need = 0
  private var lateAfterMs = 0L
  private var submitTries = 0
  private var boardTries = 0

  val isListening get() = listening

  fun board2AlreadySent(): Boolean = board2Sent

  /**
   * This is true when idle with no image sent and either the round gave up or collection never
   * started, e.g. after BOARD_RETRIES failures, or after cancel before the send.
   */
  fun needsBoard2Resume(): Boolean = !listening && !board2Sent && (gaveUp || !collectionStarted)

  fun packetId(): String? = pid

  fun cancel() {
    // Bumping the generation makes every pending poll, retry or send callback return without
    // effect.
    generation++
    listening = false
    collecting = false
    // A cancel after the image went out is not counted as giving up, so needsBoard2Resume stays
    // false.
    if (!board2Sent) gaveUp = true
    pid = null
    gid = null
    need = 0
  }

  fun start(
      snapshot: RoundConfigSnapshot,
      packetId: String?,
      groupId: String?,
      expectedIds: List<String> = emptyList(),
      expectedCount: Int = 0,
  ) {
    generation++
    collecting = false
    submitTries = 0
    boardTries = 0
    collectionStarted = true
    gaveUp = false
    board2Sent = false
    pid = packetId
    gid = groupId
    // An expectedCount of 0 becomes 1, so an empty claim list never completes the round, even when
    // the packet is full.
    need = expectedCount.coerceAtLeast(1)
    // claimSeconds is clamped to 1..300, so 0 gives 1000 ms and 500 gives 300000 ms.
    lateAfterMs = snapshot.claimSeconds.coerceIn(1, 300) * 1000L
    listening = true
    val gen = generation
    RobotLog.log(
        "claims poll 详情 every=${POLL_SECONDS}s need=$need lateAfter=${lateAfterMs / 1000}s " +
            "packet=$pid gid=$gid expectIgnored=${expectedIds.size}")
    // The first poll runs right away, and later polls are scheduled only from inside the fetch
    // callback.
    tick(gen)
  }

  private fun tick(gen: Int) {
    if (gen != generation || !listening || collecting) return
    val packet = pid
    claims.fetchClaims(packet) { raw ->
      if (gen != generation || collecting) return@fetchClaims
      // A null fetch result counts as no claims, and duplicates per user collapse before counting.
      val clean = sanitized(raw ?: emptyList())
      val full = claims.packetFull(packet)
      RobotLog.log("claims poll have=${clean.size} need=$need full=${if (full) 1 else 0}")
      if (isComplete(clean, full)) {
        finish(gen, clean)
      } else {
        clock.afterSeconds(POLL_SECONDS) {
          if (gen != generation) return@afterSeconds
          tick(gen)
        }
      }
    }
  }

  /**
   * The round is complete when have ≥ need, or when the packet is full and has at least one row;
   * with need 5, 3 rows and full, it finishes.
   */
  private fun isComplete(clean: List<Map<String, Any?>>, full: Boolean): Boolean =
      clean.size >= need || (full && clean.isNotEmpty())

  private fun finish(gen: Int, clean: List<Map<String, Any?>>) {
    if (gen != generation || collecting) return
    collecting = true
    val rows = markLate(clean)
    RobotLog.log("claims 领完 rows=${rows.size} late=${rows.count { it["late"] == true }} need=$need")
    submitAndSettle(gen, gid, rows)
  }

  private fun markLate(clean: List<Map<String, Any?>>): List<Map<String, Any?>> {
    // This returns null when there is no finished time or no parseable claimedAt, and the rows
    // then pass unchanged.
    val deadline = deadlineMs(clean, claims.finishedSec(pid), lateAfterMs) ?: return clean
    return clean.map { row ->
      val at = parseClaimAtMs(row["claimedAt"]?.toString())
      // A late row is copied with late=true, and all other rows are kept as the same map.
      if (at != null && at >= deadline) row.toMutableMap().also { it["late"] = true } else row
    }
  }

  private fun submitAndSettle(
      gen: Int,
      groupId: String?,
      rows: List<Map<String, Any?>>,
  ) {
    val completed = claims.finishedSec(pid)
    // The creation time is estimated as the latest claim time minus the finished duration, and it
    // is sent as ISO UTC or null.
    val createdMs = createMs(rows, completed)
    submit.submitClaims(
        rows,
        createdMs?.let { isoUtc(it) },
        completed,
    ) { code ->
      RobotLog.log("submitClaims code=$code")
      if (gen != generation) return@submitClaims
      if (code != 0) {
        RobotLog.log("submitClaims 失败不开下一轮 code=$code")
        // A failed submit re-sends the same rows until retrySubmit gives up.
        retrySubmit(gen) { submitAndSettle(gen, groupId, rows) }
        return@submitClaims
      }
      settleAndSend(gen, groupId)
    }
  }

  private fun settleAndSend(gen: Int, groupId: String?) {
    val s = settle ?: return
    s.settleRound { sc, img ->
      if (gen != generation) return@settleRound
      RobotLog.log("settle code=$sc image=${if (img.isNullOrEmpty()) 0 else 1}")
      // Only code 0 with a non-empty image counts; otherwise only board2 is polled, so the round
      // is not settled a second time.
      if (sc == 0 && !img.isNullOrEmpty()) {
        sendImage(img, groupId, gen)
      } else {
        RobotLog.log("settle 没拿到开盘后 code=$sc，只查图不重复结算")
        fetchBoard2UntilReady(gen, groupId)
      }
    }
  }

  private fun fetchBoard2UntilReady(gen: Int, groupId: String?) {
    if (gen != generation) return
    val s = settle ?: return
    s.fetchBoard2 { code, img ->
      if (gen != generation) return@fetchBoard2
      RobotLog.log("board2 code=$code image=${if (img.isNullOrEmpty()) 0 else 1}")
      if (code == 0 && !img.isNullOrEmpty()) {
        sendImage(img, groupId, gen)
      } else {
        // This shares boardTries with the send retries, so fetch and send failures together add up
        // to BOARD_RETRIES.
        retryBoard(gen) { fetchBoard2UntilReady(gen, groupId) }
      }
    }
  }

  private fun sendImage(
      img: String?,
      groupId: String?,
      gen: Int,
  ) {
    if (gen != generation) return
    // A missing group or chat is treated like a failed send and retried, in the hope that it gets
    // set meanwhile.
    if (groupId.isNullOrEmpty() || chat == null) {
      RobotLog.log("board2 没有群，不开下一轮")
      retryBoard(gen) { sendImage(img, groupId, gen) }
      return
    }
    chat?.sendImageUrl(img, groupId) { ok ->
      if (gen != generation) return@sendImageUrl
      RobotLog.log("board2 image sent ok=${if (ok) 1 else 0}")
      if (!ok) {
        retryBoard(gen) { sendImage(img, groupId, gen) }
        return@sendImageUrl
      }
      RobotLog.log("board2 已发出，wait ${NEXT_ROUND_DELAY_SECONDS}s")
      // This flag is set only here, after a confirmed send, and start clears it.
      board2Sent = true
      goNext(gen)
    }
  }

  private fun retrySubmit(gen: Int, again: () -> Unit) {
    if (gen != generation) return
    submitTries++
    if (submitTries >= SUBMIT_RETRIES) {
      RobotLog.log("claims 领取提交失败，不开下一轮")
      gaveUp = true
      listening = false
      collecting = false
      return
    }
    RobotLog.log("claims 领取未提交，重试 $submitTries")
    clock.afterSeconds(POLL_SECONDS) {
      if (gen != generation) return@afterSeconds
      again()
    }
  }

  private fun retryBoard(gen: Int, again: () -> Unit) {
    if (gen != generation) return
    boardTries++
    if (boardTries >= BOARD_RETRIES) {
      RobotLog.log("claims 开盘后没发出去，不开下一轮")
      gaveUp = true
      listening = false
      collecting = false
      return
    }
    RobotLog.log("claims 开盘后未发出，重试 $boardTries")
    clock.afterSeconds(POLL_SECONDS) {
      if (gen != generation) return@afterSeconds
      again()
    }
  }

  private fun goNext(gen: Int) {
    if (gen != generation) return
    // listening is cleared before the delay, so continueIfNeeded may call start again for the next
    // round.
    listening = false
    collecting = false
    RobotLog.log("next round in ${NEXT_ROUND_DELAY_SECONDS}s")
    clock.afterSeconds(NEXT_ROUND_DELAY_SECONDS) {
      if (gen != generation) return@afterSeconds
      continueRound?.continueIfNeeded()
    }
  }

  /**
   * With the latest claim at 100000 ms and finishedSec 40, this gives 60000; a negative or null
   * duration gives null.
   */
  private fun createMs(clean: List<Map<String, Any?>>, finishedSec: Int?): Long? {
    if (finishedSec == null || finishedSec < 0) return null
    val last = clean.mapNotNull { parseClaimAtMs(it["claimedAt"]?.toString()) }.maxOrNull()
        ?: return null
    return last - finishedSec * 1000L
  }

  private fun deadlineMs(
      clean: List<Map<String, Any?>>,
      finishedSec: Int?,
      lateAfterMs: Long,
  ): Long? = createMs(clean, finishedSec)?.plus(lateAfterMs)

  companion object {
    const val POLL_SECONDS = 2
    const val NEXT_ROUND_DELAY_SECONDS = 3
    const val SUBMIT_RETRIES = 3
    const val BOARD_RETRIES = 20

    // Does the same as markLate, but takes the finished time and claimSeconds as arguments and
    // applies the same 1..300 clamp.
    fun withFinishedLate(
        rows: List<Map<String, Any?>>,
        finishedSec: Int?,
        claimSeconds: Int,
    ): List<Map<String, Any?>> {
      if (finishedSec == null || finishedSec < 0) return rows
      val last =
          rows.mapNotNull { parseClaimAtMs(it["claimedAt"]?.toString()) }.maxOrNull()
              ?: return rows
      val deadline = last - finishedSec * 1000L + claimSeconds.coerceIn(1, 300) * 1000L
      return rows.map { row ->
        val createdAt = parseClaimAtMs(row["claimedAt"]?.toString())
        if (createdAt != null && createdAt >= deadline) {
          row.toMutableMap().also { it["late"] = true }
        } else row
      }
    }

    fun parseClaimAtMs(raw: String?): Long? {
      val t = raw?.trim().orEmpty()
      if (t.isEmpty()) return null
      val numeric = t.toLongOrNull()
      // Numbers above 10^12 are taken as milliseconds and the rest as seconds, so 1700000000
      // becomes 1700000000000.
      if (numeric != null) return if (numeric > 1_000_000_000_000L) numeric else numeric * 1000L
      // Only the literal-Z UTC forms, with and without milliseconds, are tried; anything else
      // gives null.
      for (p in arrayOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")) {
        val ms: Long? = runCatching {
          SimpleDateFormat(p, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
              .parse(t)
              ?.time
        }.getOrNull()
        if (ms != null) return ms
      }
      return null
    }

    // Rows without a user id, or whose amountFen is not a Number or is below 1, are dropped, and
    // only the listed keys are kept. A later row for the same user replaces the earlier one in its
    // first position, so A5, B3, A7 gives A7, B3. toInt truncates, so 2.9 becomes 2.
    fun sanitized(records: List<Map<String, Any?>>): List<Map<String, Any?>> {
      val output = mutableListOf<Map<String, Any?>>()
      val indexById = mutableMapOf<String, Int>()
      for (record in records) {
        val userId = record["chatUserId"]?.toString()?.trim().orEmpty()
        if (userId.isEmpty()) continue
        val amountFen = (record["amountFen"] as? Number)?.toInt() ?: continue
        if (amountFen < 1) continue
        val clean = mutableMapOf<String, Any?>("chatUserId" to userId, "amountFen" to amountFen)
        record["claimedAt"]?.toString()?.takeIf { it.isNotEmpty() }?.let { clean["claimedAt"] = it }
        record["nick"]?.toString()?.takeIf { it.isNotEmpty() }?.let { clean["nick"] = it }
        if (record["luckKing"] == true) clean["luckKing"] = true
        if (record["late"] == true) clean["late"] = true
        val existing = indexById[userId]
        if (existing != null) {
          output[existing] = clean
        } else {
          indexById[userId] = output.size
          output.add(clean)
        }
      }
      return output
    }

    fun claimMatches(row: Map<String, Any?>, id: String): Boolean {
      val chatUserId = row["chatUserId"]?.toString()?.trim().orEmpty()
      // The row fields are trimmed but id is not, so an id with spaces never matches.
      if (chatUserId.isNotEmpty() && chatUserId == id) return true
      val nick = row["nick"]?.toString()?.trim().orEmpty()
      return nick.isNotEmpty() && nick == id
    }

    fun isoUtc(ms: Long): String {
      val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
      fmt.timeZone = TimeZone.getTimeZone("UTC")
      return fmt.format(Date(ms))
    }

    // Values from 1000 upward are read as milliseconds, so 12000 gives 12 while 999 stays 999 s.
    // Results outside 1..86400 give null, so 90000000 gives null.
    fun finishedDurationSec(raw: Long): Int? {
      var n = raw
      if (n <= 0 || n >= 1_000_000_000) return null
      if (n >= 1_000) n /= 1000
      return if (n in 1..86400) n.toInt() else null
    }
  }

  /**
   * This is cleared by start and set only after a successful image send.
   */
  private var board2Sent: Boolean = false
}
