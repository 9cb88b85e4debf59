/*
 * Keeps the id under one key in a private preferences file. Using the application context keeps
 * this store from holding on to an activity.
 */
package robot.bind

import android.content.Context
import android.content.SharedPreferences

// Android 持久化版: SharedPreferences 存已绑定群号, 进程重启后不丢。
class PrefsBoundGroupStore(context: Context) : BoundGroupStore {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * An empty stored string reads as null, which matches the file store's rule for unbound.
     */
    override fun getBoundGroupId(): String? =
        prefs.getString(KEY, null)?.ifEmpty { null }

    override fun setBoundGroupId(groupId: String) {
        prefs.edit().putString(KEY, groupId).commit() // 同步落盘
    }

    override fun clearBoundGroupId() {
        // commit is used here too, so the removal is on disk before the call returns.
        prefs.edit().remove(KEY).commit()
    }

    companion object {
        const val PREFS = "robot_bound_group"
        const val KEY = "groupId"
    }
}
