/*
 * Passes an inbound message on only when its group matches the id currently held in the store, so
 * every message reflects the latest binding.
 */
package robot.bind

import robot.chat.InboundMessage
import robot.log.RobotLog
import robot.sink.MessageSink

// 入站消息过滤: gid == 绑定 → sink; != → 丢弃并记日志。
// 分支:
//   - 消息 gid 空 → 丢
//   - 绑定已设 → 走等值比较 (上面规则)
//   - 绑定未设 → 首条群消息即学习绑定并放行
class BoundGroupFilter(
    private val store: BoundGroupStore,
    private val sink: MessageSink,
    // false: 未绑定时直接丢弃消息, 不学习绑定
    private val allowFirstBind: Boolean = true
) {
    fun onInbound(message: InboundMessage) {
        val gid = message.groupId
        if (gid.isNullOrEmpty()) return
        val bound = store.getBoundGroupId()
        when {
            // In learning mode the first group's id is saved before delivery, so from then on
            // messages from any other group fall into the mismatch branch.
            bound == null -> if (allowFirstBind) { store.setBoundGroupId(gid); sink.accept(message) }
                else RobotLog.log("filter drop unbound gid=$gid text=${RobotLog.clip(message.text)}")
            bound == gid   -> sink.accept(message)
            else           -> RobotLog.log("filter drop mismatch bound=$bound gid=$gid text=${RobotLog.clip(message.text)}")
        }
    }
}
