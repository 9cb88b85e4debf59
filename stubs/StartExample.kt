/*
 * The start example, for trying the robot here: under Robolectric it plays the host's part (an
 * activity, the chat stand-in, the ledger stand-in on a free 127.0.0.1 port), creates Robot with
 * them, logs in, binds the group, attaches the panel, taps 开始 and prints the status line and what
 * the group saw. Host is that part on its own, so the tests start the robot the same way.
 */
package stubs

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import robot.android.Robot
import robot.ledger.StartRound

class Host(val groupId: String = "group-1") {
    val ledger = LedgerStandIn(USER, PASSWORD)
    val chat = ChatStandIn()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val robot = Robot(activity, chat, chat, chat, ledger.baseUrl)

    init {
        chat.listener = robot::onInbound
    }

    fun seen(): List<String> = chat.seen(groupId)

    /** Runs the main looper, its clock moving on by [stepMs] a turn, until [done] holds. */
    fun idleUntil(what: String, stepMs: Long = 100, done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(1000) {
            looper.idleFor(Duration.ofMillis(stepMs))
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what; group saw ${seen()}")
    }

    /** Lets [seconds] pass on the main looper's clock, so the table watch polls meanwhile. */
    fun pass(seconds: Int) = repeat(seconds * 10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }

    /** Calls [call] and waits, the main looper running, for the value it hands its callback. */
    fun <T> await(call: ((T) -> Unit) -> Unit): T {
        val box = java.util.concurrent.atomic.AtomicReference<Any?>(Unset)
        call { box.set(it) }
        idleUntil("a callback", 0) { box.get() !== Unset }
        @Suppress("UNCHECKED_CAST")
        return box.get() as T
    }

    fun loginAndBind() {
        check(await<Boolean> { done -> robot.login(USER, PASSWORD) { ok, _ -> done(ok) } })
        check(await<Boolean> { done -> robot.ledger.putBinding(groupId) { ok, _ -> done(ok) } })
    }

    /** The panel's rows: labels, the four editors, the 开始 button and the status line. */
    fun panelRows(): List<TextView> {
        val decor = activity.window.decorView as ViewGroup
        val panel = decor.findViewWithTag<ViewGroup>("45robot-panel").getChildAt(0) as ViewGroup
        return (0 until panel.childCount).map { panel.getChildAt(it) as TextView }
    }

    /** Taps 开始 and waits for the status line. */
    fun tapStart(): String {
        val rows = panelRows()
        val status = rows.last()
        status.text = ""
        rows.filterIsInstance<Button>().single().performClick()
        idleUntil("the status line", 0) { status.text.isNotEmpty() }
        return status.text.toString()
    }

    private object Unset

    companion object {
        const val USER = "operator"
        const val PASSWORD = "secret"
    }
}

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val host = Host()
        host.loginAndBind()
        host.robot.attach(host.activity)
        println("面板: ${host.panelRows().map { it.text }}")
        println("状态: ${host.tapStart()}")
        host.idleUntil("the grab announcement") { StartRound.GRAB_TEXT in host.seen() }
        println("群里看到: ${host.seen()}")
        host.ledger.stop()
    }
}
