// One video player of the video server. States: 0 idle (no source), 1 preparing, 2 prepared,
// 3 ready, 4 playing, 5 paused, 6 stopped, 7 ended, 8 error, -1 destroyed.
package com.syvonix.lib.applet.media.video;

import android.view.Surface;
import com.syvonix.lib.applet.media.video.BufferCallback;
import com.syvonix.lib.applet.media.video.CompletionCallback;
import com.syvonix.lib.applet.media.video.ErrorCallback;
import com.syvonix.lib.applet.media.video.PlayerCallback;
import com.syvonix.lib.applet.media.video.PrepareCallback;
import com.syvonix.lib.applet.media.video.ProgressCallback;
import com.syvonix.lib.applet.media.video.StateCallback;
import com.syvonix.lib.applet.media.video.SurfaceCallback;
import com.syvonix.lib.applet.media.video.ToggleCallback;
import com.syvonix.lib.applet.media.video.WaitingCallback;

interface IPlayer {
    String getPlayerId();
    int getPlayerIndex();
    int getState();
    int getDuration();
    int getCurrentPosition();
    int getVideoWidth();
    int getVideoHeight();
    boolean isPlaying();
    boolean isPlayingNow();
    boolean isBuffering();
    boolean isVideoRendering();

    void setSource(String src);
    void setSurface(in Surface surface);
    void setMetadata(String title, String poster, int seconds);
    void setLooping(boolean loop);
    void setMuted(boolean muted);
    void setPlaybackRate(float rate);
    void start();
    void pause();
    void stop();
    void seekTo(int msec);
    void stopPlayback();
    void requestBackgroundPlayback();
    void exitBackground();
    void destroy();

    void setStateCallback(StateCallback cb);
    void setProgressCallback(ProgressCallback cb);
    void setToggleCallback(ToggleCallback cb);
    void setSurfaceCallback(SurfaceCallback cb);
    void setWaitingCallback(WaitingCallback cb);
    void setBufferCallback(BufferCallback cb);
    void setCompletionCallback(CompletionCallback cb);
    void setPrepareCallback(PrepareCallback cb);
    void setErrorCallback(ErrorCallback cb);
    void setPlayerCallback(PlayerCallback cb);
}
