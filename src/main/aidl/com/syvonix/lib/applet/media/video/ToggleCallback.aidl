// The video picture started (true) or stopped (false) being drawn.
package com.syvonix.lib.applet.media.video;

import com.syvonix.lib.applet.media.video.IPlayer;

interface ToggleCallback {
    void onToggle(IPlayer player, boolean show);
}
