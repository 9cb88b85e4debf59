/*
 * What the robot asks of the chat app: plain texts, replies and images sent into a group.
 */
package robot.chat

/**
 * 聊天发送接口。
 */
interface ChatPort {
    fun sendText(text: String, groupId: String)

    fun sendReply(text: String, groupId: String)

    /** done 收到是否发送成功。 */
    fun sendImageUrl(url: String?, groupId: String, done: (Boolean) -> Unit)
}
