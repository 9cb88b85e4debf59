/*
 * Single-method interface, so a lambda can serve as any message sink.
 */
package robot.sink

import robot.chat.InboundMessage

/**
 * 消息落点的可替换接口。
 */
fun interface MessageSink {
    fun accept(message: InboundMessage)
}
