// The play position moved; position and duration in milliseconds.
package com.syvonix.lib.applet.media.video;

import com.syvonix.lib.applet.media.video.IPlayer;

interface ProgressCallback {
    void onTimeUpdate(IPlayer player, int position, int duration);
}
