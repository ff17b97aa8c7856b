package com.syvonix.lib.applet.page.components.keyboardaccessory

import com.syvonix.lib.applet.keyboardaccessory.KeyboardAccessoryManager

/**
 * The page's keyboard accessories are managed by KeyboardAccessoryManager.
 */
typealias KeyboardAccessoryManagerImpl = KeyboardAccessoryManager
