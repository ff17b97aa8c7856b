// An info event of the media player (what, extra as MediaPlayer's OnInfoListener gives them).
package com.syvonix.lib.applet.media.video;

import com.syvonix.lib.applet.media.video.IPlayer;

interface WaitingCallback {
    boolean onWaiting(IPlayer player, int what, int extra);
}
