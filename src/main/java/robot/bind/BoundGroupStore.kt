/*
 * A single slot for the bound group id that callers read, overwrite or clear.
 */
package robot.bind

// 已绑定群 store: 发送与过滤读取同一份。
interface BoundGroupStore {
    fun getBoundGroupId(): String?           // null == 未绑定
    fun setBoundGroupId(groupId: String)     // 覆盖
    fun clearBoundGroupId()                  // 清空本地绑定
}
