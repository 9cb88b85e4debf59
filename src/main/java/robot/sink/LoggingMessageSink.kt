/*
 * Implements MessageSink by logging only each message's groupId, at info level, under the 45robot
 * tag.
 */
package robot.sink

import android.util.Log
import robot.chat.InboundMessage

/**
 * 消息落点：逐条把 inbound 消息写入 logcat。
 */
class LoggingMessageSink : MessageSink {
    override fun accept(message: InboundMessage) {
        Log.i(TAG, "放行绑定群消息 groupId=${message.groupId}")
    }

    companion object {
        const val TAG = "45robot"
    }
}
