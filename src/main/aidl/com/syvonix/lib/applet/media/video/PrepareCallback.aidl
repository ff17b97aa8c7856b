// The source is prepared.
package com.syvonix.lib.applet.media.video;

import com.syvonix.lib.applet.media.video.IPlayer;

interface PrepareCallback {
    void onPrepared(IPlayer player);
}
