package com.syvonix.lib.applet.modules.applet_scope

import android.app.AlertDialog
import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback

/**
 * Keeps the user's answer per applet and scope. A scope not yet answered is asked for in a dialog;
 * the answer is kept, so a refused scope stays refused without asking again.
 */
class AppletScopeManager(private val context: Context, private val appId: String?) {

    /**
     * Uses one preferences file per applet, so one applet's answers never count for another.
     */
    private val preferences = context.getSharedPreferences("applet_scope_$appId", Context.MODE_PRIVATE)

    fun requestScope(bean: AppletScopeBean, callback: AppletScopeRequestCallback) {
        requestScope(arrayOf(bean)) { callback.allow(it) }
    }

    /**
     * True when every scope is allowed; the unanswered ones are asked for one after another.
     */
    fun requestScope(beans: Array<AppletScopeBean>, callback: (Boolean) -> Unit) {
        // Scopes already allowed are skipped, and only unanswered ones are asked.
        val pending = ArrayList<AppletScopeBean>()
        for (bean in beans) {
            when (status(bean)) {
                // One stored refusal ends the request with false before any dialog shows.
                STATUS_DENIED -> {
                    callback(false)
                    return
                }
                STATUS_UNSET -> pending.add(bean)
            }
        }
        // If nothing is pending (all allowed, or no beans), the result is true without a dialog.
        ask(pending, 0, callback)
    }

    private fun ask(pending: List<AppletScopeBean>, index: Int, callback: (Boolean) -> Unit) {
        if (index >= pending.size) {
            callback(true)
            return
        }
        val bean = pending[index]
        // Only a dialog's first answer counts; any later one is ignored.
        var answered = false
        val answer = { allow: Boolean ->
            if (!answered) {
                answered = true
                // Stored before the next dialog, so a scope allowed here stays allowed even if a
                // later one is refused.
                preferences.edit().putInt(bean.scope, if (allow) STATUS_ALLOWED else STATUS_DENIED).apply()
                if (allow) ask(pending, index + 1, callback) else callback(false)
            }
        }
        // Back or a tap outside cancels the dialog, and that is stored as a refusal.
        AlertDialog.Builder(context)
            .setMessage(context.getString(R.string.applet_scope_request, context.getString(bean.descriptionRes)))
            .setPositiveButton(R.string.applet_scope_allow) { _, _ -> answer(true) }
            .setNegativeButton(R.string.applet_scope_deny) { _, _ -> answer(false) }
            .setOnCancelListener { answer(false) }
            .show()
    }

    private fun status(bean: AppletScopeBean): Int = preferences.getInt(bean.scope, STATUS_UNSET)

    /**
     * These values are stored, so changing them changes the meaning of answers already kept.
     */
    private companion object {
        const val STATUS_UNSET = 0
        const val STATUS_ALLOWED = 1
        const val STATUS_DENIED = 2
    }
}
