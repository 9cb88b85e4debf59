/*
 * Reports a parsed banker signal; done receives the outcome code.
 */
package robot.ledger

/**
 * 银行家信号（开 / 不开 / 开 N）上报接口。
 */
interface BankerSignalPort {
    fun signalBanker(kind: String, cap: Int?, done: (Int) -> Unit)
}
