/*
 * Text rules for members' messages: the cancel text is 取消 once trimmed.
 */
package robot.access

object AccessMessageRules {
    const val CANCEL_TEXT = "取消"

    fun isCancelText(text: String?): Boolean = text?.trim() == CANCEL_TEXT
}
