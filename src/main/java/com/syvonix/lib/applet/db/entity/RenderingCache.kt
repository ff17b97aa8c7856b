package com.syvonix.lib.applet.db.entity

/**
 * The initial rendering data a page saved under its cache key.
 */
data class RenderingCache(
    val id: String,
    val data: String?
)
