package com.syvonix.lib.applet.modules.imageloader

/**
 * The disk step of a bitmap load: decodes the file at the path, or runs the second argument when
 * the file is missing.
 */
internal typealias LoadFromDisk = (String, () -> Unit) -> Unit
