package com.syvonix.lib.applet.modules.base

import androidx.fragment.app.FragmentActivity

/**
 * Base of the SDK's activities; background tasks bind to its lifecycle.
 */
open class BaseActivity : FragmentActivity()
