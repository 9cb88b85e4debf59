/*
 * One group message as the chat app hands it in; any field may be missing.
 */
package robot.chat

/**
 * 入站群消息。
 */
data class InboundMessage(
    val groupId: String?,
    val chatUserId: String?,
    val nick: String?,
    val text: String?,
    val kind: String?,
)
