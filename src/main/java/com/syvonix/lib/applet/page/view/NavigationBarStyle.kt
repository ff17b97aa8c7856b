package com.syvonix.lib.applet.page.view

/**
 * Navigation bar colours set for one page path at run time (setNavigationBarColor), overriding
 * the page config.
 */
class NavigationBarStyle(var textColor: Int, var backgroundColor: Int)
