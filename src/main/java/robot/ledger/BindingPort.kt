/*
 * Asynchronous binding lookup whose callback carries a success flag and a message.
 */
package robot.ledger

/**
 * 获取绑定结果：回调 (ok, message)。
 */
interface BindingPort {
    fun fetchBinding(done: (ok: Boolean, message: String?) -> Unit)
}
