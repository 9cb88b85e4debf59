/*
 * All reads and writes of the generation counter, and every store update, run inside
 * synchronized(this), so a late callback cannot interleave with a newer refresh.
 */
package robot.bind

import robot.ledger.BindingPort
import robot.log.RobotLog

// 从服务端取已绑定群号, 写入 BoundGroupStore。
// generation 令牌保证只有最新一次刷新的回调生效, 旧回调丢弃。
// 服务端 gid 非空则覆盖本地; 为空时清空本地绑定。
// 无论成败都会调用 then。
class BindingSync(
    private val port: BindingPort,
    private val store: BoundGroupStore
) {
    private var generation = 0

    fun refreshThen(then: () -> Unit) {
        // For example, refreshes A and B take gen 1 and 2. If A's callback arrives after B began,
        // 1 != 2, so A's result is ignored, but its then still runs.
        val gen = synchronized(this) { ++generation }
        port.fetchBinding { ok, serverGid ->
            synchronized(this) {
                if (gen == generation) {
                    if (ok) {
                        // A whitespace-only gid trims to empty, which takes the clearing branch.
                        val gid = serverGid?.trim().orEmpty()
                        if (gid.isNotEmpty()) {
                            val old = store.getBoundGroupId()
                            if (old != gid) RobotLog.log("bind refresh gid=$gid was=$old")
                            store.setBoundGroupId(gid)
                        } else {
                            val old = store.getBoundGroupId()
                            if (!old.isNullOrEmpty()) RobotLog.log("bind refresh clear serverGid=$gid")
                            store.clearBoundGroupId() // 服务端无绑定 → 清空本地
                        }
                    } else {
                        RobotLog.log("bind refresh fail")
                    } // 失败保留旧绑定
                }
            }
            // This runs outside the lock, once per callback, whether or not the result was
            // applied.
            then()
        }
    }
}
