package com.syvonix.lib.applet.media.camera

/**
 * The camera preview view (the Camera1 device) under the name its helpers and CameraLayout use.
 */
internal typealias VideoPlayer = Camera1
