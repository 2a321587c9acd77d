package com.fendalin.client

import android.app.Activity
import android.view.WindowManager

/**
 * Keeps the screen on while any work key is active. Keys are set from any thread; the window flag
 * is applied on the UI thread from the key set as it stands then, so the last update wins.
 */
class YuJianWorkPowerGuard(private val activity: Activity) {
    private val activeKeys = mutableSetOf<String>()

    fun setActive(key: String, active: Boolean) {
        synchronized(activeKeys) {
            if (active) activeKeys.add(key) else activeKeys.remove(key)
        }
        applyFlag()
    }

    /**
     * 释放全部工作状态，允许屏幕熄灭。
     */
    fun releaseAll() {
        synchronized(activeKeys) { activeKeys.clear() }
        applyFlag()
    }

    private fun applyFlag() {
        activity.runOnUiThread {
            val keepOn = synchronized(activeKeys) { activeKeys.isNotEmpty() }
            if (keepOn) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
}
