/*
 * Drives the live-class read-aloud question and question audio under Robolectric. Each test loads
 * a class-data JSON through live, advances time with idle, and acts on views by id. The numbers
 * handed to Microphone.speak are the scores that the following recordings get, in order, and
 * record uses one of them per press and release. Submissions are read from
 * activity.server.getReceived(), fetched once before any action; later assertions see its size
 * grow as the activity posts.
 */
package com.jalrorix.wangxiao;

import android.Manifest;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.PreferenceUtil;
import com.valletix.wangxiao_plugin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.jalrorix.wangxiao.Helpers.allowRecording;
import static com.jalrorix.wangxiao.Helpers.assertAnswer;
import static com.jalrorix.wangxiao.Helpers.idle;
import static com.jalrorix.wangxiao.Helpers.label;
import static com.jalrorix.wangxiao.Helpers.live;
import static com.jalrorix.wangxiao.Helpers.logged;
import static com.jalrorix.wangxiao.Helpers.message;
import static com.jalrorix.wangxiao.Helpers.res;
import static com.jalrorix.wangxiao.Helpers.running;
import static com.jalrorix.wangxiao.Helpers.soundsPlayFor;
import static com.jalrorix.wangxiao.Helpers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Read-aloud questions and question audio in the live class, each job from a class-data file of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ReadAloudTest {

    @Before
    public void setUp() {
        // Runs before every test, so a test that needs the microphone refused, such as the
        // permission test, must deny RECORD_AUDIO after this call for its denial to take effect.
        allowRecording();
        // Fixes how long each sound plays; the idle steps below are sized against it, for example
        // one step after a tap is enough for the attached-audio icon to stop animating.
        soundsPlayFor(1000);
    }

    @Test
    public void recordingIsScoredReplayedAndSubmitted() throws Exception {
        // First recording scores 45, second 82, so one run covers both the low (red) and the good
        // (green) result.
        Microphone.speak(45, 82);
        WangXiaoActivity activity = live("/readaloud/reading.json");
        List<JsonObject> posts = activity.server.getReceived();
        // Two idle steps bring the read-aloud question on screen before any of its views are
        // looked up.
        idle(2);
        assertEquals("长按话筒，开始录音", text(activity, R.id.audio_score_tips));
        View mic = activity.findViewById(R.id.audio_socre_btn);
        Microphone.press(mic);
        assertEquals("松开手指，停止录音", text(activity, R.id.audio_score_tips));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_score_voice_line).getVisibility());
        // The voice line keeps its volume in a private field, so it is read through reflection
        // while the button is held.
        assertEquals(75, (int) ReflectionHelpers.getField(activity.findViewById(R.id.audio_score_voice_line), "volume"));
        Microphone.release(mic);
        assertEquals("45", label(activity, R.id.audio_socre_result_text));
        // Score 45 selects the red circle and the low-score advice; the 82 below selects the green
        // circle and the submit-in-time hint.
        assertEquals(R.drawable.wx_audio_score_circle_red_bg, res(activity.findViewById(R.id.audio_socre_result_bg).getBackground()));
        assertEquals("分数偏低，请在安静的环境下朗读，或听原声后准确发音哦！", text(activity, R.id.audio_score_info));
        record(mic);
        assertEquals("82", label(activity, R.id.audio_socre_result_text));
        assertEquals(R.drawable.wx_audio_score_circle_green_bg, res(activity.findViewById(R.id.audio_socre_result_bg).getBackground()));
        assertEquals("朗读分数越高得分越高！请在倒计时之内提交哦！", text(activity, R.id.audio_score_info));
        // play: the latest recording, its icon animated while it plays
        activity.findViewById(R.id.audio_socre_play_bg).performClick();
        ShadowLooper.idleMainLooper();
        // The second attempt at question 1 is saved as audio_score_1_2.wav, and replay must pick
        // it; a WAV header is 44 bytes, so a length above 44 means audio data was written.
        File latest = new File(FileUtil.getFileCacheDir(activity), "audio_score_1_2.wav");
        assertTrue(latest.length() > 44);
        assertTrue(played(latest.getAbsolutePath()));
        assertTrue(running(activity, R.id.audio_socre_play_img));
        // Submitting posts twice in order: first a recording upload naming the replayed file, then
        // the answer for question 1 carrying the score 82.
        activity.findViewById(R.id.audio_score_submit).performClick();
        assertEquals("recording", posts.get(0).get("kind").getAsString());
        assertEquals(latest.getAbsolutePath(), posts.get(0).get("file").getAsString());
        assertAnswer(posts.get(1), 1, "82", true, 5);
        // One more step loads the next question, and the tips go back to the idle prompt.
        idle(1);
        assertEquals("早上好", text(activity, R.id.question_attach_text));
        assertEquals("长按话筒，开始录音", text(activity, R.id.audio_score_tips));
    }

    /** Also the mend of resetExercise: the second question's score and replay index are its own. */
    @Test
    public void bestAttemptOfEachQuestionIsSubmitted() throws Exception {
        // Question 1 gets 82 then 45, question 2 gets 30; the first attempt's 82 must be submitted
        // even though the later attempt scored lower.
        Microphone.speak(82, 45, 30);
        WangXiaoActivity activity = live("/readaloud/reading.json");
        List<JsonObject> posts = activity.server.getReceived();
        idle(2);
        record(activity.findViewById(R.id.audio_socre_btn));
        record(activity.findViewById(R.id.audio_socre_btn));
        activity.findViewById(R.id.audio_score_submit).performClick();
        assertAnswer(posts.get(1), 1, "82", true, 5);
        // The saved index maps question id to attempt number, so "1" points at the 82-scored first
        // recording, not the latest.
        assertEquals("1", PreferenceUtil.getAudioIndex(activity).get("1"));
        idle(1);
        record(activity.findViewById(R.id.audio_socre_btn));
        activity.findViewById(R.id.audio_score_submit).performClick();
        assertAnswer(posts.get(3), 2, "30", false, 0);
        // The index is read back instead of assumed, then used to check that its file,
        // audio_score_2_<index>.wav, is on disk.
        String index = PreferenceUtil.getAudioIndex(activity).get("2");
        assertTrue(new File(FileUtil.getFileCacheDir(activity), "audio_score_2_" + index + ".wav").exists());
    }

    @Test
    public void withoutRecordPermissionTheMicShowsTheDialog() throws Exception {
        // Overrides the allowRecording from setUp, since this runs after it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        WangXiaoActivity activity = live("/readaloud/reading.json");
        idle(2);
        View mic = activity.findViewById(R.id.audio_socre_btn);
        Microphone.touch(mic, MotionEvent.ACTION_DOWN);
        // Holding the press for the long-press timeout makes it count as a long press, so the
        // release triggers the recording attempt that fails.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
        Microphone.touch(mic, MotionEvent.ACTION_UP);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("请检查录音权限是否开启，或是否有其它应用正在占用麦克风功能", message(dialog));
        assertEquals("长按话筒，开始录音", text(activity, R.id.audio_score_tips));
        // No recording file may be left behind when the microphone is refused.
        assertEquals(0, FileUtil.getFileCacheDir(activity).list().length);
    }

    @Test
    public void timerSubmitsOnlyAScoredRecording() throws Exception {
        // timer.json carries a timed question; its single recording scores 70.
        Microphone.speak(70);
        WangXiaoActivity activity = live("/readaloud/timer.json");
        List<JsonObject> posts = activity.server.getReceived();
        idle(2);
        record(activity.findViewById(R.id.audio_socre_btn));
        idle(1);
        // One step after recording, the countdown still shows time left and nothing has been
        // posted.
        assertEquals("00:02", text(activity, R.id.interupt_timer));
        assertEquals(0, posts.size());
        // When the countdown runs out, the recording and its answer are posted together, giving
        // two posts.
        idle(1);
        assertEquals(2, posts.size());
        assertAnswer(posts.get(1), 1, "70", true, 5);
        // the next stage's question is left unrecorded
        idle(7);
        // Seven more steps pass without a recording on the next stage, and the count stays at two,
        // so the timer posted nothing for it.
        assertEquals(2, posts.size());
    }

    @Test
    public void questionAudioPlaysOnOpenAndOnTapWithItsIconAnimated() throws Exception {
        WangXiaoActivity activity = live("/readaloud/audio.json");
        idle(1);
        // attached audio marked nonautomaticPlay: silent until tapped
        assertFalse(played("http://localhost/audio/attach.mp3"));
        assertFalse(running(activity, R.id.question_attach_image));
        activity.findViewById(R.id.question_attach_image).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(played("http://localhost/audio/attach.mp3"));
        assertTrue(running(activity, R.id.question_attach_image));
        idle(1);
        assertFalse(running(activity, R.id.question_attach_image));
        // Answering moves on to the next question, whose reference audio starts by itself.
        activity.findViewById(R.id.choice1).performClick();
        idle(1);
        // reference audio: plays on open, rests when it ends, plays again on a tap
        assertTrue(played("http://localhost/audio/ref.mp3"));
        idle(1);
        // After a step as long as a sound, playback has ended and the icon rests.
        assertFalse(running(activity, R.id.question_reference));
        activity.findViewById(R.id.question_reference).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(running(activity, R.id.question_reference));
    }

    @Test
    public void playAgainGuideIsOnTheAttachedAudioIcon() throws Exception {
        WangXiaoActivity activity = live("/readaloud/audio.json");
        idle(3);
        // Three steps in, the latest popup window is the play-again guide.
        PopupWindow guide = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("点这里可以再听一遍", ((TextView) guide.getContentView()).getText().toString());
        // The popup keeps its anchor privately as a WeakReference, read through reflection to
        // check it points at the attached-audio icon.
        WeakReference<View> anchor = ReflectionHelpers.getField(guide, "mAnchor");
        assertSame(activity.findViewById(R.id.question_attach_image), anchor.get());
    }

    @Test
    public void tvShowsTheQrCodeInsteadOfTheMicrophone() throws Exception {
        WangXiaoActivity activity = live("/readaloud/tv.json");
        idle(2);
        // tv.json lays out the question with a QR code view, and the microphone button is not
        // inflated at all.
        assertNotNull(activity.findViewById(R.id.iv_qr_code));
        assertNull(activity.findViewById(R.id.audio_socre_btn));
    }

    /** Holds the microphone while the student reads the next clip, then lets go. */
    private static void record(View mic) throws Exception {
        Microphone.press(mic);
        Microphone.release(mic);
    }

    /**
     * Playback is detected by the player's log line "playAudio: " followed by the address, not by
     * a media shadow.
     */
    private static boolean played(String url) {
        return logged("playAudio: " + url);
    }
}
