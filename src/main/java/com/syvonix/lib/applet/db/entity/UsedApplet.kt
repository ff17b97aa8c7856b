package com.syvonix.lib.applet.db.entity

/**
 * One line of the used-applet list: which applet, when it was last used and how often.
 */
data class UsedApplet(
    val id: String,
    val timeLastUsed: Long,
    val numberUsed: Int
)
