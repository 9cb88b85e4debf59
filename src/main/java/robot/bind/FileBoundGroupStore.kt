/*
 * Keeps the id as the file's whole UTF-8 text. A missing file or an empty file both read as
 * unbound.
 */
package robot.bind

import java.io.File

// 文件版: 以文本存已绑定群号。
class FileBoundGroupStore(private val file: File) : BoundGroupStore {
    override fun getBoundGroupId(): String? =
        if (file.exists()) file.readText().ifEmpty { null } else null

    override fun setBoundGroupId(groupId: String) {
        // Creates the parent folders so the first write succeeds on a fresh path.
        file.parentFile?.mkdirs()
        file.writeText(groupId)
    }

    override fun clearBoundGroupId() {
        if (file.exists()) file.delete()
    }
}
