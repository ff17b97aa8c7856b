// How much of the media is buffered, in percent.
package com.syvonix.lib.applet.media.video;

import com.syvonix.lib.applet.media.video.IPlayer;

interface BufferCallback {
    void onBufferProgress(IPlayer player, int percent);
}
