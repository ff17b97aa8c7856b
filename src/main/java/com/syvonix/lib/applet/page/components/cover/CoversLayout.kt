package com.syvonix.lib.applet.page.components.cover

import com.syvonix.lib.applet.cover.view.CoverContainer

/**
 * The page's layers of cover views are CoverContainers.
 */
typealias CoversLayout = CoverContainer
