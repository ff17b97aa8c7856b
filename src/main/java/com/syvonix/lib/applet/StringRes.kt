/*
 * Mirrors R.string ids as @JvmField statics, so Java callers can read them as plain fields. Each
 * field holds only the int id; the text is looked up later through a Context, in its current
 * locale.
 */
package com.syvonix.lib.applet

/**
 * String resources the SDK shows or formats, read by id (R.string).
 */
object StringRes {
    @JvmField val ok = R.string.ok
    @JvmField val cancel = R.string.cancel
    /**
     * Cancel and cancel are two names for the same id, so both give identical text.
     */
    @JvmField val Cancel = R.string.cancel
    @JvmField val confirm = R.string.confirm
    @JvmField val album = R.string.album
    @JvmField val camera = R.string.camera
    @JvmField val ChooseFromAlbum = R.string.choose_from_album
    @JvmField val ChooseFromCamera = R.string.choose_from_camera
    @JvmField val loadingTitle = R.string.loading_title
    @JvmField val pullToRefresh = R.string.pull_to_refresh
    @JvmField val releaseToRefresh = R.string.release_to_refresh
    @JvmField val refreshing = R.string.refreshing
    @JvmField val downloadFailedMessage = R.string.download_failed_message
    @JvmField val pageLoadFailedMessage = R.string.page_load_failed_message
    @JvmField val page_not_found = R.string.page_not_found
    @JvmField val resource_not_found = R.string.resource_not_found
    /**
     * Only the resource id is held here; the scheme text itself comes from the string resource.
     */
    @JvmField val appletRouterUrlScheme = R.string.applet_router_url_scheme
    @JvmField val android_version_not_supported = R.string.android_version_not_supported
    /**
     * The example run opens an applet with an unlicensed key and asserts that the container shows
     * this text.
     */
    @JvmField val license_invalid = R.string.license_invalid
    @JvmField val server_mismatched_title = R.string.server_mismatched_title
    @JvmField val server_mismatched_message = R.string.server_mismatched_message
    @JvmField val trial_applet_start_failed_title = R.string.trial_applet_start_failed_title
    /**
     * This field and the ones below hold the messages for an empty or invalid code id, app id,
     * applet type or QR code info.
     */
    @JvmField val code_id_empty = R.string.code_id_empty
    @JvmField val app_id_empty = R.string.app_id_empty
    @JvmField val applet_type_empty = R.string.applet_type_empty
    @JvmField val applet_type_invalid = R.string.applet_type_invalid
    @JvmField val qr_code_info_empty = R.string.qr_code_info_empty
    @JvmField val qr_code_decrypt_failed = R.string.qr_code_decrypt_failed
    @JvmField val qr_code_info_parse_failed = R.string.qr_code_info_parse_failed
}
