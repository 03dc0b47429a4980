/*
 * Plays a queue of uris one at a time. play resets the queue to index 0, and each MediaPlayer is
 * prepared asynchronously. Completion, an error or a failed setup all go through next, which
 * releases the player and moves to the following uri until the queue runs out and ENDED is
 * reported. The field player names the current MediaPlayer, so callbacks from released ones are
 * ignored by comparing against it. playWhenReady is shared by playPause and onPrepared, and each
 * state report carries it to the listener.
 */
package com.jalrorix.wangxiao.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import com.jalrorix.tools.LoggerUtil;

/**
 * The shared audio player. It plays a list of uris (asset:///name for the app's assets) one after
 * the other with the framework's MediaPlayer and reports its state as ExoPlayer numbers: 1 idle,
 * 2 buffering, 3 ready, 4 ended.
 */
public class ExoUtil {
    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    }

    private final Context context;
    private final Listener listener;
    private MediaPlayer player;
    private Uri[] uris;
    private int index;
    private boolean playWhenReady;

    public ExoUtil(Context context, Listener listener) {
        // The application context keeps the player from holding on to an Activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /** Plays the uris in order, replacing what was playing. */
    public void play(Uri... uris) {
        // Releasing first detaches the old player, so its late callbacks no longer match player.
        release();
        this.uris = uris;
        index = 0;
        playWhenReady = true;
        playCurrent();
    }

    private void playCurrent() {
        // An empty queue reports ENDED at once; play() with no arguments ends immediately.
        if (uris == null || index >= uris.length) {
            report(STATE_ENDED);
            return;
        }
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer p) {
                // Drops callbacks from a player already released by next, play or stop.
                if (p != player) {
                    return;
                }
                if (playWhenReady) {
                    p.start();
                }
                report(STATE_READY);
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                if (p != player) {
                    return;
                }
                next();
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer p, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion and next runs only once.
                LoggerUtil.e("play error " + what + " " + uris[index]);
                if (p == player) {
                    next();
                }
                return true;
            }
        });
        try {
            Uri uri = uris[index];
            if ("asset".equals(uri.getScheme())) {
                AssetFileDescriptor afd = context.getAssets().openFd(uri.getPath().substring(1));
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                mp.setDataSource(context, uri);
            }
            report(STATE_BUFFERING);
            mp.prepareAsync();
        } catch (Exception e) {
            // A uri that cannot be opened is skipped; next calls playCurrent again, so a run of
            // bad uris is passed over in one call.
            LoggerUtil.e("cannot play " + uris[index] + ": " + e);
            next();
        }
    }

    private void next() {
        releasePlayer();
        index++;
        playCurrent();
    }

    /** Pauses or resumes the current uri. */
    public void playPause() {
        if (player == null) {
            return;
        }
        // Toggled even before preparation; start or pause then throws IllegalStateException, and
        // onPrepared later obeys the flag.
        playWhenReady = !playWhenReady;
        try {
            if (playWhenReady) {
                player.start();
            } else {
                player.pause();
            }
        } catch (IllegalStateException e) {
            // not prepared yet: onPrepared follows playWhenReady
        }
        report(STATE_READY);
    }

    public void stop() {
        // Nothing queued means nothing to stop, so no IDLE report is sent.
        if (player == null && uris == null) {
            return;
        }
        release();
        report(STATE_IDLE);
    }

    private void release() {
        releasePlayer();
        uris = null;
        playWhenReady = false;
    }

    private void releasePlayer() {
        if (player != null) {
            // player is cleared before release, so any callback arriving afterwards fails the p !=
            // player check.
            MediaPlayer mp = player;
            player = null;
            mp.release();
        }
    }

    private void report(int state) {
        if (listener != null) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
