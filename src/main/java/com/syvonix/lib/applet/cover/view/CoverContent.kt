package com.syvonix.lib.applet.cover.view

/**
 * The content side of a cover is its BaseCoverAdapter.
 */
typealias CoverContent = BaseCoverAdapter
