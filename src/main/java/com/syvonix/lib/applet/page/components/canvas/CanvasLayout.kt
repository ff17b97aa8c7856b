package com.syvonix.lib.applet.page.components.canvas

import com.syvonix.lib.applet.canvas.CanvasLayer

/**
 * The page's layer of canvas views is a CanvasLayer.
 */
internal typealias CanvasLayout = CanvasLayer
