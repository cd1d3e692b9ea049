package com.pelmebex.video;

import android.widget.VideoView;

/**
 * The one video player on screen. Its page pauses it when Home leaves the app, stops it on any
 * other stop, and lets it take a back press to leave full screen.
 */
public final class VideoPlayerManager {

    public interface Listener {
        /** Playback was stopped (the page was left, or the video ended). */
        void onStopped();

        void onFullScreenChanged(boolean fullScreen);
    }

    private static VideoPlayerManager instance;

    private VideoView player;
    private Listener listener;
    /** A video was given and has not been stopped since. */
    private boolean active;
    private boolean pausedForHome;
    private boolean fullScreen;

    private VideoPlayerManager() {
    }

    public static synchronized VideoPlayerManager getInstance() {
        if (instance == null) {
            instance = new VideoPlayerManager();
        }
        return instance;
    }

    /** Makes this the player the page controls; a previous one is stopped first. */
    public void setCurrentPlayer(VideoView player, Listener listener) {
        if (this.player != null && this.player != player) {
            stop();
        }
        this.player = player;
        this.listener = listener;
        active = false;
        pausedForHome = false;
        fullScreen = false;
    }

    /** Forgets the player when its page goes away. */
    public void release(VideoView player) {
        if (this.player == player) {
            stop();
            this.player = null;
            this.listener = null;
            fullScreen = false;
        }
    }

    public void play(String src) {
        if (player == null) {
            return;
        }
        player.setVideoPath(src);
        player.start();
        active = true;
        pausedForHome = false;
    }

    /** Home left the app: pause, to go on where it was on coming back. */
    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            pausedForHome = true;
        }
    }

    public void resume() {
        if (player != null && pausedForHome) {
            pausedForHome = false;
            player.start();
        }
    }

    public void stop() {
        pausedForHome = false;
        if (player != null && active) {
            active = false;
            player.stopPlayback();
            if (listener != null) {
                listener.onStopped();
            }
        }
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        if (player != null && this.fullScreen != fullScreen) {
            this.fullScreen = fullScreen;
            if (listener != null) {
                listener.onFullScreenChanged(fullScreen);
            }
        }
    }

    /** Back leaves full screen first; true when the press was taken here. */
    public boolean handleBackPressed() {
        if (fullScreen) {
            setFullScreen(false);
            return true;
        }
        return false;
    }
}
