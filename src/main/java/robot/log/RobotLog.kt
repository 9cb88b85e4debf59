/*
 * Fans each message out, in order, to the Android log (or standard output if that call throws), a
 * bounded in-memory tail, the listener and the file sink; the tail and the file each use their own
 * lock.
 */
package robot.log

import java.io.File

/**
 * 机器人日志：同时输出到 logcat(45robot)、内存尾部环形缓冲、以及可选文件与监听。
 * 可通过 [listener] 把每条日志实时推给调用方。
 */
object RobotLog {
    const val TAG = "45robot"
    private const val MAX_TAIL = 200
    private val tail = ArrayDeque<String>()

    /** 接收每条日志的监听器（在调用线程回调）。 */
    @Volatile
    var listener: ((String) -> Unit)? = null

    /** 可选文件落盘目标。 */
    @Volatile
    var fileSink: File? = null

    private val writeLock = Any()

    fun log(message: String) {
        try {
            android.util.Log.i(TAG, message)
        } catch (_: Throwable) {
            // android.util.Log 不可用时退化到标准输出
            println("[$TAG] $message")
        }
        synchronized(tail) {
            tail.addLast(message)
            // Keeps only the newest 200 entries, so adding the 201st drops the oldest.
            while (tail.size > MAX_TAIL) tail.removeFirst()
        }
        // Runs outside the tail lock on the caller's thread; an exception from the listener
        // propagates and skips the file write.
        listener?.invoke(message)
        appendToFile(message)
    }

    private fun appendToFile(message: String) {
        val file = fileSink ?: return
        synchronized(writeLock) {
            try {
                // 超过 256KB 时清空，避免无限膨胀
                if (file.length() > 256 * 1024) file.writeText("")
                file.appendText(message + "\n")
            } catch (_: Throwable) {
                // 文件日志不能影响主流程
            }
        }
    }

    /** 返回最近一段日志。 */
    fun tail(): List<String> = synchronized(tail) { tail.toList() }

    /** 把字符串截断到最多 [max] 个字符，null 返回空串。 */
    fun clip(value: String?, max: Int = 40): String {
        if (value == null) return ""
        return if (value.length <= max) value else value.substring(0, max)
    }
}
