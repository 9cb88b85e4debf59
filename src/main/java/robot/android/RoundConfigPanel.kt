/*
 * Adds a floating settings panel to an activity's window for editing a round's bet and claim
 * seconds and its start and stop texts, then starting the round. attach builds the editors from
 * the current RoundConfig values. The start button checks softwareClosed, then hands the raw field
 * texts to config.save, and only after save accepts them calls StartRound.tapStart. The result
 * comes back through a callback and is shown in the status line. A shared view tag makes repeated
 * attach calls on one activity add nothing.
 */
package robot.android

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import robot.ledger.RoundConfig
import robot.ledger.SOFTWARE_CLOSED_REPLY
import robot.ledger.StartRound

object RoundConfigPanel {
    /**
     * Volatile, so a write from any thread is seen by the click handler; while true, a tap only
     * shows a message and neither saves nor starts.
     */
    @Volatile var softwareClosed = false

    fun attach(activity: Activity, config: RoundConfig, start: StartRound) {
        // If the decor view is not a ViewGroup there is nowhere to add children, so attach quietly
        // does nothing.
        val decor = activity.window.decorView as? ViewGroup ?: return
        // The outer wrapper added below carries TAG, so a second attach on the same activity finds
        // it here and adds no duplicate panel.
        if (decor.findViewWithTag<View>(TAG) != null) return

        val bet = EditText(activity).apply {
            setText(config.betSeconds.toString())
            setTextColor(WHITE)
            hint = "下注秒"
        }
        val claim = EditText(activity).apply {
            setText(config.claimSeconds.toString())
            setTextColor(WHITE)
            hint = "领取秒"
        }
        val startText = EditText(activity).apply {
            setText(config.startText)
            setTextColor(WHITE)
        }
        val stop = EditText(activity).apply {
            setText(config.stopText)
            setTextColor(WHITE)
        }
        val status = TextView(activity).apply {
            setTextColor(0xFFDDDDDD.toInt())
            textSize = 12f
        }
        val begin = Button(activity).apply {
            text = "开始"
            setOnClickListener {
                if (softwareClosed) {
                    status.text = SOFTWARE_CLOSED_REPLY
                    return@setOnClickListener
                }
                // When save rejects the texts, nothing is started and only the status line
                // changes.
                if (!config.save(bet.text.toString(), claim.text.toString(), startText.text.toString(), stop.text.toString())) {
                    status.text = "配置不合法"
                    return@setOnClickListener
                }
                // The status text is set through runOnUiThread because views may only be touched
                // on the UI thread. A non-null detail always replaces the generic success or
                // failure text.
                start.tapStart { ok, detail ->
                    activity.runOnUiThread { status.text = detail ?: if (ok) "已开局" else "失败" }
                }
            }
        }

        // The inner panel is tagged too, so a TAG lookup also finds it.
        val panel = LinearLayout(activity).apply {
            tag = TAG
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
            background = GradientDrawable().apply {
                setColor(0xCC111111.toInt())
                cornerRadius = 24f
            }
            elevation = 24f
            addView(label(activity, "下注秒 / 领取秒"))
            addView(bet)
            addView(claim)
            addView(label(activity, "开始 / 停止文案"))
            addView(startText)
            addView(stop)
            addView(begin)
            addView(status)
        }
        // A full-size wrapper with top-end gravity pins the panel to the top-right corner, 80 px
        // down and 16 px from the right. The padding values are raw pixels, not dp.
        decor.addView(
            LinearLayout(activity).apply {
                tag = TAG
                gravity = Gravity.TOP or Gravity.END
                setPadding(0, 80, 16, 0)
                addView(panel, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            },
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    private fun label(activity: Activity, text: String) = TextView(activity).apply { this.text = text; setTextColor(WHITE); textSize = 12f }

    private const val TAG = "45robot-panel"
    private const val WHITE = 0xFFFFFFFF.toInt()
}
