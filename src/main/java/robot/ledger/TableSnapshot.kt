package robot.ledger

/**
 * 桌面账本状态快照。
 */
data class TableSnapshot(
    /**
     * 即将开盘时使用的开局庄 playerNo。
     *
     * `null` 表示未设置。
     */
    var nextBankerPlayerNo: Int? = null,

    /**
     * 当前锁定的开局庄 playerNo；`null` 表示无人开局。
     */
    var lockedBankerPlayerNo: Int? = null,

    /**
     * 即将开盘时使用的分成，单位为分。
     */
    var nextShareFen: Int = 0,

    /**
     * 当前锁定的分成，单位为分；`null` 表示不携带分成。
     */
    var lockedShareFen: Int? = null,

    var paused: Boolean = false,

    var halt: Boolean = false,

    var wanted: Boolean = false,

    var softwareClosed: Boolean = false,

    var roundActive: Boolean = false,

    var shouldContinue: Boolean = false,

    var claimsSubmitted: Boolean = false,

    var settled: Boolean = false,

    var pendingSend: PendingSendPayload? = null,

    var periodNo: Int = 0,

    var phase: String = "idle",
    var grabSeq: Int = 0,

    var bankerKind: String? = null,
    var bankerAmount: Int? = null,
    var bankerNick: String? = null,
    var bankerChatUserId: String? = null,
    var openCap: Int? = null,
    var suggestedOpenCap: Int? = null,

    var maxStake: Int = 0,
    var minBet: Int = 20,

    var packetArmed: Boolean = false,
    var packetRetrySeq: Int = 0,

    var bankerRefused: Boolean = false,
    var announceText: String? = null,

    // 倒计时秒数
    var betSeconds: Int = 30,
    var claimSeconds: Int = 21,

    var payPassword: String = "",

    var reconGroupId: String? = null,
    var claimExpectIds: List<String> = emptyList(),
)
