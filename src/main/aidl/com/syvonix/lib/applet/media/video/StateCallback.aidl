// The player's state changed (see IPlayer for the states).
package com.syvonix.lib.applet.media.video;

import com.syvonix.lib.applet.media.video.IPlayer;

interface StateCallback {
    void onStateChanged(IPlayer player, int state);
}
