/*
 * Keeps round timing and text settings in memory, loading them from a JSON file at construction
 * and rewriting the whole file after each accepted change. Local edits through save and remote
 * updates through applyRemote keep the same ranges: seconds stay within 1..300, and texts and the
 * password stay at most 32 characters.
 */
package robot.ledger

import java.io.File
import org.json.JSONObject

/**
 * 一轮计时与话术配置，持久化在 JSON 文件中。
 */
class RoundConfig(private val file: File) {
    var betSeconds: Int = 30
        private set
    var claimSeconds: Int = 21
        private set
    var startText: String = "开始投弹"
        private set
    var stopText: String = "停止投弹"
        private set
    var payPassword: String = ""
        private set

    init {
        load()
    }

    /**
     * The pay password is left out of the snapshot.
     */
    fun snapshot(): RoundConfigSnapshot =
        RoundConfigSnapshot(betSeconds, claimSeconds, startText, stopText)

    /**
     * All four inputs are validated before any field changes, so one bad value, such as a claim of
     * "0", returns false and leaves every setting and the file untouched.
     */
    fun save(bet: String, claim: String, start: String, stop: String): Boolean {
        val b = parseSeconds(bet) ?: return false
        val c = parseSeconds(claim) ?: return false
        val s = parseText(start) ?: return false
        val st = parseText(stop) ?: return false
        betSeconds = b
        claimSeconds = c
        startText = s
        stopText = st
        persist()
        return true
    }

    /** 应用远程下发的计时秒数与支付密码（仅在合法且有变更时落盘）。 */
    fun applyRemote(bet: Int, claim: Int, password: String) {
        var changed = false
        if (bet in 1..300 && bet != betSeconds) {
            betSeconds = bet
            changed = true
        }
        if (claim in 1..300 && claim != claimSeconds) {
            claimSeconds = claim
            changed = true
        }
        // An empty password is accepted, and unlike in load, the value is not trimmed before the
        // length check.
        if (password.length <= 32 && password != payPassword) {
            payPassword = password
            changed = true
        }
        if (changed) persist()
    }

    private fun load() {
        if (!file.exists()) return
        // A missing or unparsable file leaves the defaults in place; each key below is applied on
        // its own, so one bad value keeps only that field's default.
        val j = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return
        // Numbers are read through their string form, so a stored 30.0 becomes "30.0" and is
        // rejected by the decimal check.
        parseSeconds(j.opt("betSeconds")?.toString())?.let { betSeconds = it }
        parseSeconds(j.opt("claimSeconds")?.toString())?.let { claimSeconds = it }
        parseText(j.optString("startText"))?.let { startText = it }
        parseText(j.optString("stopText"))?.let { stopText = it }
        j.optString("payPassword").trim().takeIf { it.length <= 32 }?.let { payPassword = it }
    }

    private fun persist() {
        file.parentFile?.mkdirs()
        file.writeText(
            JSONObject()
                .put("betSeconds", betSeconds)
                .put("claimSeconds", claimSeconds)
                .put("startText", startText)
                .put("stopText", stopText)
                .put("payPassword", payPassword)
                .toString(),
        )
    }

    companion object {
        /**
         * For example, " 45 " gives 45, while "1.5", "0" or "301" give null.
         */
        fun parseSeconds(raw: String?): Int? {
            val s = raw?.trim().orEmpty()
            if (s.isEmpty() || s.contains('.')) return null
            val n = s.toIntOrNull() ?: return null
            if (n < 1 || n > 300) return null
            return n
        }

        fun parseText(raw: String?): String? {
            val s = raw?.trim().orEmpty()
            if (s.isEmpty() || s.length > 32) return null
            return s
        }
    }
}
