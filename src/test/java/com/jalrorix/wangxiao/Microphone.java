package com.jalrorix.wangxiao;

import android.media.AudioRecord;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * What the student says into the microphone, which the speech-engine stand-in records: each
 * recording hears the next clip, 100 windows of 50 ms: a quiet pause, then the given percent read
 * aloud (a loud tone); after the clip the microphone hears nothing more. The
 * stand-in scores a clip with its percent.
 */
class Microphone {
    /**
     * One read is one window. At 50 ms each, a clip lasts 5 s.
     */
    private static final int WINDOWS = 100;
    /**
     * Percents still to be read. A recording beyond them gets 0, silence throughout.
     */
    private static final Queue<Integer> percents = new LinkedList<>();
    /**
     * Identity keys: each AudioRecord instance has its own clip.
     */
    private static final Map<AudioRecord, Clip> clips = new IdentityHashMap<>();
    /**
     * The latest clip handed out, which awaitClip watches.
     */
    private static Clip last;

    /** The student reads these clips, one per recording, in order. */
    static synchronized void speak(Integer... each) {
        // These fields are static, so state from an earlier test is cleared first.
        percents.clear();
        clips.clear();
        last = null;
        percents.addAll(Arrays.asList(each));
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                return clip(record);
            }
        });
    }

    private static synchronized Clip clip(AudioRecord record) {
        // The source may be asked for more than once per record, and it keeps returning the same
        // clip.
        Clip clip = clips.get(record);
        if (clip == null) {
            Integer percent = percents.poll();
            clip = new Clip(percent == null ? 0 : percent);
            clips.put(record, clip);
            last = clip;
        }
        return clip;
    }

    /** Holds the microphone button down until recording starts and the student has read the next clip. */
    static void press(View mic) throws InterruptedException {
        touch(mic, MotionEvent.ACTION_DOWN);
        // Advances by the long-press timeout so the button's delayed start runs.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
        awaitClip();
        // Then runs whatever was posted back once the clip ended.
        ShadowLooper.idleMainLooper();
    }

    /** Lets go of the microphone button. */
    static void release(View mic) {
        touch(mic, MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper();
    }

    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // At (10, 10), inside the view, with down time equal to event time.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    /** Waits (in real time, up to 5 s) until the recording now running has heard its whole clip. */
    static void awaitClip() throws InterruptedException {
        // 500 tries of 10 ms, about 5 s of real time. Recording reads on another thread, so
        // advancing the simulated clock alone does not finish it.
        for (int i = 0; i < 500; i++) {
            Clip clip;
            synchronized (Microphone.class) {
                clip = last;
            }
            if (clip != null && clip.done()) {
                synchronized (Microphone.class) {
                    // Cleared so the next press waits for a new clip, not this finished one.
                    last = null;
                }
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the engine did not record");
    }

    private static class Clip implements ShadowAudioRecord.AudioRecordSource {
        private final int loud;
        private volatile int window;

        Clip(int percent) {
            // The number of loud windows at the end of the clip. For example, 60 percent gives 60
            // loud windows after 40 quiet ones.
            loud = percent * WINDOWS / 100;
        }

        boolean done() {
            return window >= WINDOWS;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            // Returns 0 once the clip is used up: the microphone hears nothing more.
            if (window >= WINDOWS) {
                return 0;
            }
            // Only the last loud windows carry the tone. Earlier ones are silence.
            short level = (short) (window >= WINDOWS - loud ? 6000 : 0);
            for (int i = 0; i < size; i++) {
                // Alternating +6000 and -6000 makes a loud square wave with zero mean.
                data[offset + i] = (short) (i % 2 == 0 ? level : -level);
            }
            // One call is one window, whatever size is asked for.
            window++;
            return size;
        }
    }
}
