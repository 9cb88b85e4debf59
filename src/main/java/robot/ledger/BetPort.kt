package robot.ledger

/**
 * 平台下注 / 取消下注原文。
 */
interface BetPort {

    /**
     * 平台下注 / 取消下注：异步回调 [done] 为 (code, replyText)。
     *
     * code = 0 → [replyText] 是平台回应，非空时发回原群；
     * code ≠ 0 → 不回复。
     */
    fun bet(chatUserId: String, text: String, nick: String?, done: (code: Int, replyText: String?) -> Unit)
}
