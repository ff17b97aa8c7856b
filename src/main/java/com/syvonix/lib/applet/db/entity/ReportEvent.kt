package com.syvonix.lib.applet.db.entity

/**
 * A recorded event as it is stored and uploaded: its kind, the applet it belongs to and its
 * payload as JSON.
 */
data class ReportEvent(
    val id: String,
    val type: String,
    val timestamp: Long,
    val appId: String,
    val appVersion: String,
    val appType: Int,
    val sequence: Boolean,
    val frameworkVersion: String,
    val organId: String,
    val apiUrl: String,
    val payload: String
)
