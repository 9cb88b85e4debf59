/*
 * Turns one banker reply into a signal by testing the kind first, then refusal words anywhere in
 * the text, then an exact cap, then an exact accept phrase.
 */
package robot.ledger

/**
 * 庄家本人回「开 / 不开 / 开 N」的解析器。
 *
 * - 「命令源 = 庄家本人」由调用方 [BankerSignal] 守；本类只解析文本 / kind。
 * - kind 为 image / other 的消息视为「开」；文本为空且 kind 非空、非 text 时也视为「开」。
 * - 文本中出现「不开」相关词（不开 / 不当了 / 不想当 / 不当庄 / 不装）立即返回 Refuse。
 * - 「开 N」优先于 Accept 匹配；N 为首位非 0、最多 9 位的十进制数。
 * - 全开 / 开、杀、砍（可接 了 / 吧 / 啊，及 这些 / 全部 / 所有 / 这）视为 Accept；结尾可带语气词或标点。
 */
object BankerSignalParser {

    private val refuse = Regex("不开|不当了|不想当|不当庄|不装")
    private val cap = Regex("^开\\s*([1-9]\\d{0,8})$")
    private val acceptBare = Regex("^(?:全开|(开|杀|砍)\\s*(了|吧|啊)?\\s*(这些|全部|所有|这)?)[了吧啊！!.。]*$")

    fun parse(text: String?, kind: String?): ParsedBankerSignal? {
        val k = kind?.trim().orEmpty().lowercase()
        if (k == "image" || k == "other") {
            return ParsedBankerSignal.Accept
        }
        val t = text?.trim().orEmpty()
        if (t.isEmpty()) {
            return if (k.isNotEmpty() && k != "text") ParsedBankerSignal.Accept else null
        }
        // This runs before the anchored patterns, so a refusal word anywhere wins; for example,
        // 开吧不开 yields Refuse.
        if (refuse.containsMatchIn(t)) return ParsedBankerSignal.Refuse
        // Nine digits keep every match below Int.MAX_VALUE, so toIntOrNull succeeds; 开 500 gives
        // Cap(500), while 开 0 and 开 05 fail the pattern.
        cap.matchEntire(t)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let { return ParsedBankerSignal.Cap(it) }
        if (acceptBare.matches(t)) return ParsedBankerSignal.Accept
        return null
    }
}
