/*
 * The activity a lock task runs in: enters lock task mode, shows the lock's text and countdown,
 * and ends the lock through LockTask.release when its time is up.
 */
package com.zenvivik.sensing

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

/**
 * Started by LockTask.hold; current is how LockTask.release reaches it to stop lock task and
 * finish it.
 */
class LockTaskActivity : Activity() {
    companion object {
        @Volatile
        var current: LockTaskActivity? = null
            private set
    }

    private lateinit var words: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Eden.init(this)
        words = TextView(this).apply {
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#0E1A14"))
        }
        setContentView(words)
        // current is set before tick, because tick stops as soon as current is no longer this
        // instance.
        current = this
        startLockTask()
        tick()
    }

    private fun tick() {
        if (current !== this) return
        val store = Eden.store(this)
        val until = store.getLong(LockTask.K_UNTIL, 0L)
        val text = store.getString(LockTask.K_TEXT, "") ?: ""
        // until 0 means untimed: the text shows alone and the lock never ends here. With until =
        // now + 90000 the countdown is given 90000 ms.
        if (until > 0 && until <= Eden.now()) {
            LockTask.release(this, true)
            return
        }
        words.text = if (until > 0) text + "\n" + LockPlan.countdown(until - Eden.now()) else text
        Eden.postDelayed(1000L) { tick() }
    }

    @Deprecated("Back stays inside the lock")
    override fun onBackPressed() {}

    override fun onDestroy() {
        // Cleared only if it is still this, so a newer instance's reference survives an older
        // one's destruction.
        if (current === this) current = null
        super.onDestroy()
    }
}
