package com.syvonix.lib.applet.page

/**
 * The page core is the page container (PageContainer logs under the tag "PageCore").
 */
typealias PageCore = PageContainer
