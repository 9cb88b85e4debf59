/*
 * Keeps the id in slot 0 of the array, so stores built on the same array see each other's writes.
 */
package robot.bind

// 内存版。构造注入共享 box, 多方可读写同一份值。
class MemoryBoundGroupStore(private val box: Array<String?> = arrayOf<String?>(null)) : BoundGroupStore {
    override fun getBoundGroupId() = box[0]
    override fun setBoundGroupId(groupId: String) { box[0] = groupId }
    override fun clearBoundGroupId() { box[0] = null }
}
