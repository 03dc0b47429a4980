// Stand-in for the speech-scoring engine (microphone plus evaluation service), which cannot be
// had here. It records the microphone into a 16 kHz mono WAV file while started, reports the
// volume as it goes, and on stop scores the recording by how much of it was spoken aloud: the
// share of 50 ms windows louder than a quiet room, 0..100. It does not compare the words.
package speechengine;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.jalrorix.commonlib.model.EvalResult;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SpeechEngine {
    private static final int RATE = 16000;
    private static final int WINDOW = RATE / 20;
    private static final double LOUD_RMS = 1000;

    /** Called on the main thread. */
    public interface Callback {
        void onEngineInit(boolean inited);

        /** 0..100 while recording */
        void onEngineVolume(int volume);

        void onEngineResult(EvalResult result);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Callback callback;
    private String type;
    private boolean inited;
    private volatile boolean recording;
    private Thread thread;

    public SpeechEngine(Callback callback) {
        this.callback = callback;
    }

    /** Gets the engine ready; onEngineInit follows. */
    public void init() {
        main.post(new Runnable() {
            @Override
            public void run() {
                inited = true;
                callback.onEngineInit(true);
            }
        });
    }

    /** "online_xs" or "offline_xs" */
    public void setType(String type) {
        this.type = type;
    }

    public boolean isInited() {
        return inited;
    }

    public void start(final String refText, final String evalType, final String wavPath) {
        stop();
        recording = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(refText, evalType, wavPath);
            }
        }, "speech-engine");
        thread.start();
    }

    /** Ends the recording; the result follows. */
    public void stop() {
        recording = false;
        Thread t = thread;
        thread = null;
        if (t != null) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void record(String refText, String evalType, String wavPath) {
        final EvalResult result = new EvalResult();
        result.audio_path = wavPath;
        AudioRecord recorder = null;
        try {
            int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, WINDOW * 2));
            recorder.startRecording();
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            short[] window = new short[WINDOW];
            int windows = 0;
            int loud = 0;
            while (recording) {
                int n = recorder.read(window, 0, WINDOW);
                if (n <= 0) {
                    continue;
                }
                double sum = 0;
                for (int i = 0; i < n; i++) {
                    sum += window[i] * (double) window[i];
                    pcm.write(window[i] & 0xff);
                    pcm.write(window[i] >> 8 & 0xff);
                }
                double rms = Math.sqrt(sum / n);
                windows++;
                if (rms > LOUD_RMS) {
                    loud++;
                }
                final int volume = (int) Math.min(100, rms * 100 / 8000);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onEngineVolume(volume);
                    }
                });
            }
            writeWav(wavPath, pcm.toByteArray());
            result.result_type = evalType;
            result.score = windows == 0 ? 0 : 100f * loud / windows;
        } catch (Exception e) {
            result.result_type = "exception";
        } finally {
            if (recorder != null) {
                recorder.release();
            }
        }
        System.out.println("[engine] " + type + " \"" + refText + "\" -> " + result);
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onEngineResult(result);
            }
        });
    }

    private static void writeWav(String path, byte[] pcm) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length);
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(header.array());
            out.write(pcm);
        } finally {
            out.close();
        }
    }
}
