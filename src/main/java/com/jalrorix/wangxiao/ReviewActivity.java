package com.jalrorix.wangxiao;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.VideoView;

import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.wangxiao.bean.ExerciseReview;
import com.jalrorix.wangxiao.bean.ReviewData;
import com.valletix.wangxiao_plugin.ExerciseReviewFragment;
import com.valletix.wangxiao_plugin.InteruptReviewFragment;

/**
 * The review of a past class. It opens on the answer review: the learner's answers to the class's
 * exercises with their analysis (EXTRA_INDEX: the exercise shown first; EXTRA_ANSWER_RECORD: an
 * instructor's answer record). Back closes it and plays the class video, which stops at each
 * interrupt to replay its exercises beside the groups' results, then plays on. The server sends
 * the review data ("review") and the reviewed exercises ("exercise_review").
 */
public class ReviewActivity extends BaseActivity {
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_ANSWER_RECORD = "answer_record";

    /** counts the seconds of video played, the video's own clock being the device's */
    private final Handler ticker = new Handler();
    /**
     * Counts one second per post, whether the video is playing or buffering. It stops at an
     * interrupt and restarts from backToVideo.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            videoSeconds++;
            if (reviewData.interrupts != null) {
                for (ReviewData.Interrupt interrupt : reviewData.interrupts) {
                    // Exact match, and the first value compared is 1, so an interrupt at 0 never
                    // fires. When two share a second, the first in the list wins.
                    if (interrupt.at == videoSeconds) {
                        showInterrupt(interrupt);
                        // The tick is not re-posted, so counting stays paused while the interrupt
                        // is shown.
                        return;
                    }
                }
            }
            ticker.postDelayed(this, 1000);
        }
    };
    private ReviewData reviewData;
    private VideoView videoView;
    private int videoSeconds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The review must be present; its fields are read without a null check.
        reviewData = server.get("review", ReviewData.class);
        videoView = new VideoView(this);
        setContentView(videoView);
        // Without a video_url the view stays empty.
        if (reviewData.video_url != null) {
            videoView.setVideoURI(Uri.parse(reviewData.video_url));
        }
        ExerciseReviewFragment fragment = new ExerciseReviewFragment();
        fragment.setExerciseList(server.get("exercise_review", ExerciseReview.class).list,
                getIntent().getIntExtra(EXTRA_INDEX, 0), getIntent().getBooleanExtra(EXTRA_ANSWER_RECORD, false));
        // Opens on the answer review. The video and the count start only when back is pressed.
        showFragment(fragment);
    }

    @Override
    protected void onDestroy() {
        // The ticks are stopped before the base class releases the player and the server.
        ticker.removeCallbacks(tick);
        super.onDestroy();
    }

    public ReviewData getReviewData() {
        return reviewData;
    }

    /** The class's members are the review's users. */
    @Override
    public int getRoomUserCount() {
        return reviewData.users == null ? 0 : reviewData.users.size();
    }

    /** Back leaves the answer review or the replay for the video; from the video, the review. */
    @Override
    public void onBackPressed() {
        if (shown != null) {
            backToVideo();
        } else {
            super.onBackPressed();
        }
    }

    /** Closes the screen over the video and plays the video on. */
    public void backToVideo() {
        LoggerUtil.d("video at " + videoSeconds + " s");
        showFragment(null);
        videoView.start();
        // Removing first keeps a single tick chain. Two calls would otherwise count two seconds
        // per second.
        ticker.removeCallbacks(tick);
        // The first tick comes a second later and continues from the current count.
        ticker.postDelayed(tick, 1000);
    }

    private void showInterrupt(ReviewData.Interrupt interrupt) {
        LoggerUtil.d("interrupt at " + videoSeconds + " s");
        // The video is held while the replay is shown; backToVideo resumes it.
        videoView.pause();
        InteruptReviewFragment fragment = new InteruptReviewFragment();
        fragment.setExerciseList(interrupt.exercises);
        fragment.setGroupAnswers(interrupt.group_answers);
        showFragment(fragment);
    }
}
