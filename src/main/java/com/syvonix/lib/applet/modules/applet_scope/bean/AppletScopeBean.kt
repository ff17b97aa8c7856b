package com.syvonix.lib.applet.modules.applet_scope.bean

import com.syvonix.lib.applet.R

/**
 * A scope an applet must be allowed by the user before it uses the matching device feature.
 */
class AppletScopeBean private constructor(val scope: String, val descriptionRes: Int) {

    /**
     * Only these three scopes exist, since the constructor is private. getBean gives null for any
     * other name, null included.
     */
    companion object {
        private val beans = listOf(
            AppletScopeBean("scope.camera", R.string.applet_scope_camera),
            AppletScopeBean("scope.record", R.string.applet_scope_record),
            AppletScopeBean("scope.writePhotosAlbum", R.string.applet_scope_write_photos_album)
        )

        /**
         * Null for a scope name the SDK does not know.
         */
        @JvmStatic
        fun getBean(scope: String?): AppletScopeBean? = beans.firstOrNull { it.scope == scope }
    }
}
