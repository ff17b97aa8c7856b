// Told once when the player is ready to play (state 3), or at once if it already is.
package com.syvonix.lib.applet.media.video;

interface PlayerCallback {
    void onReady();
}
