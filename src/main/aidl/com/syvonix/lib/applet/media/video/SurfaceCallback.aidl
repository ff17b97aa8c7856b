// The player took a surface to draw on.
package com.syvonix.lib.applet.media.video;

import com.syvonix.lib.applet.media.video.IPlayer;

interface SurfaceCallback {
    void onSurfaceReady(IPlayer player);
}
