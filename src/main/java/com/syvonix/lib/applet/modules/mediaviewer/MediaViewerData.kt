package com.syvonix.lib.applet.modules.mediaviewer

import java.io.Serializable

/**
 * One item of the media viewer: type 1 an image, 2 a video; url a network url or a local path;
 * poster shown for a video before it plays; showmenu whether a long press offers to save it.
 */
class MediaViewerData(
    val type: Int,
    val url: String?,
    val poster: String?,
    val showmenu: Boolean
) : Serializable {
    constructor(type: Int, url: String?) : this(type, url, null, true)

    constructor(type: Int, url: String?, showmenu: Boolean) : this(type, url, null, showmenu)
}
