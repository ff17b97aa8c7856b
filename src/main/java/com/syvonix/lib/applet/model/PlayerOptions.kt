package com.syvonix.lib.applet.model

import android.webkit.URLUtil
import com.syvonix.lib.applet.page.PageContainer
import com.syvonix.lib.applet.page.components.coverview.model.Position
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Options of a video player component (insertVideoPlayer / updateVideoPlayer), as the page sends
 * them. An option the page leaves out stays null; VideoPlayerRef merges the non-null ones of an
 * update into the current options field by field.
 */
class PlayerOptions {
    val videoPlayerId: String = ""
    var src: String? = null
    var poster: String? = null
    var backgroundPoster: String? = null
    var title: String? = null

    /** Seconds. */
    var duration: Float? = null

    /** Seconds to start playing at. */
    var initialTime: Float? = null
    var position: Position? = null

    /** "contain", "fill" or "cover". */
    var objectFit: String? = null
    var autoplay: Boolean? = null
    var loop: Boolean? = null
    var muted: Boolean? = null
    var controls: Boolean? = null
    var showCenterPlayBtn: Boolean? = null
    var enableDanmu: Boolean? = null
    var enablePlayGesture: Boolean? = null
    var enableAutoRotation: Boolean? = null
    var autoPauseIfOpenNative: Boolean? = null

    /** Set while the initial seek is still to be made; final, so merges leave it alone. */
    @Transient
    private val initialTimeWillWork = AtomicBoolean(false)

    /**
     * For example, 1.5 s gives 1500. A missing duration gives 0, and parts below a millisecond are
     * dropped.
     */
    val durationInMillSeconds: Int
        get() = ((duration ?: 0f) * 1000).toInt()

    /**
     * A missing objectFit means "contain".
     */
    val fitMode: String
        get() = objectFit ?: "contain"

    /**
     * Arms the initial seek, which getInitialTimeInMillSeconds uses up.
     */
    fun setInitialTimeWillWork() {
        initialTimeWillWork.set(true)
    }

    /**
     * Hands the initial time in milliseconds to the seek while it is armed; a seek that returns
     * true uses it up.
     */
    fun getInitialTimeInMillSeconds(seek: (Int) -> Boolean) {
        // Without an initialTime, no seek is tried.
        val time = initialTime ?: return
        // seek runs only for a positive time while armed; for example, 2.5 s seeks to 2500 ms. A
        // seek returning false leaves it armed for a later try.
        if (time > 0 && initialTimeWillWork.get() && seek((time * 1000).toInt())) {
            initialTimeWillWork.set(false)
        }
    }

    /** The source as the player opens it; nothing is handed on without a source. */
    fun getSource(pageCore: PageContainer, callback: (String) -> Unit) {
        val source = src
        // A null or empty src means the callback is never called.
        if (source.isNullOrEmpty()) return
        callback(resolve(pageCore, source))
    }

    /**
     * A missing poster gives the empty string, not null.
     */
    fun getPoster(pageCore: PageContainer): String = poster?.let { resolve(pageCore, it) }.orEmpty()

    /**
     * An empty backgroundPoster counts as missing and gives null.
     */
    fun getBackgroundPoster(pageCore: PageContainer): String? =
        backgroundPoster?.takeIf { it.isNotEmpty() }?.let { resolve(pageCore, it) }

    /** Network urls stay as they are; other paths are files of the applet (finfile:// or its package). */
    private fun resolve(pageCore: PageContainer, path: String): String =
        if (URLUtil.isNetworkUrl(path)) path else pageCore.appConfig.getLocalFileAbsolutePath(pageCore.context, path)
}

/**
 * Whether the player pauses while the page is covered by a native page; true unless the page
 * turned it off.
 */
fun autoPauseIfOpenNative(options: PlayerOptions?): Boolean = options?.autoPauseIfOpenNative ?: true
