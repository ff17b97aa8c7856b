// The media player failed (what, extra as MediaPlayer's OnErrorListener gives them).
package com.syvonix.lib.applet.media.video;

import com.syvonix.lib.applet.media.video.IPlayer;

interface ErrorCallback {
    boolean onError(IPlayer player, int what, int extra);
}
