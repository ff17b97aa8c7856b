// A seek completed.
package com.syvonix.lib.applet.media.video;

import com.syvonix.lib.applet.media.video.IPlayer;

interface CompletionCallback {
    void onCompletion(IPlayer player);
}
