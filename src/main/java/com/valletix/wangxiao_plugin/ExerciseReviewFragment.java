/*
 * Shows a read-only review of answered exercises: a horizontal strip of numbered cells, each green
 * or red by correctness, and below it the selected exercise with its analysis. A selection comes
 * from a cell click, from focus moving onto a cell, or from the arrows. It goes through
 * IndexAdapter.updateSelectIndex to setIndex and then nextExercise, which stores the entry in
 * currentExercise and passes its content to the base class for parsing. The inflate overrides then
 * mark the correct option and the user's wrong one, using currentExercise.my_answer and correct.
 * Editing handlers are overridden empty, so nothing can be answered again. setExerciseList must
 * run before the view is created, because onViewCreated calls nextExercise and that reads
 * exerciseList.size() without a null check.
 */
package com.valletix.wangxiao_plugin;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valletix.wangxiao_base.LabelView;
import com.valletix.wangxiao_base.SquareTextView;
import com.valletix.wangxiao_plugin.view.CheckedTextView;
import com.valletix.wangxiao_plugin.view.MathView;
import com.valletix.wangxiao_plugin.view.TextInputView;
import com.jalrorix.tools.WebViewUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.ExerciseReview;
import com.jalrorix.wangxiao.util.ExoUtil;
import com.jalrorix.wangxiao.view.AudioScoreView;
import com.jalrorix.wangxiao.view.CheckedImageView;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

public class ExerciseReviewFragment extends BaseExerciseFragment {
    private IndexAdapter adapter;
    private List<ExerciseReview.ExerciseReviewBean> exerciseList;
    /**
     * The entry at index, set in nextExercise. The inflate overrides read its my_answer and
     * correct flag, so it must be set before the base class builds the exercise views.
     */
    private ExerciseReview.ExerciseReviewBean currentExercise;
    private ImageView audioPlayImg;
    private ImageView audioPauseImg;
    private TextView audioNoticeTv;
    /**
     * Set once the pause button has been pressed, so the play button resumes with playPause
     * instead of restarting playAudio. nextExercise clears it for each exercise.
     */
    private boolean pause;
    /**
     * True only when the current analysis is audio. It gates playStateChange, so playback of
     * anything else does not toggle the audio buttons.
     */
    private boolean isAudio;
    /**
     * Time in milliseconds of the last accepted arrow press. Both arrows share it, so a press on
     * either arrow blocks the other for 1000 ms as well.
     */
    private long clickTime;
    private int exerciseIndex;
    /**
     * Position of the exercise on screen. A value past the end of the list makes nextExercise
     * clear the frame instead of rendering.
     */
    private int index;
    /**
     * Together with the instructor flag, this hides the index strip in onViewCreated. It is only
     * read there, so it must be set before the view is created.
     */
    boolean isAnswerRecord;
    /**
     * Assigned only in the instructor answer-record branch of onViewCreated. In every other case
     * getScrollView returns null.
     */
    private ScrollView exercise_scroll_view;

    @Keep
    public void setExerciseList(List<ExerciseReview.ExerciseReviewBean> exerciseList) {
        this.exerciseList = exerciseList;
    }
    @Keep
    public void setExerciseList(List<ExerciseReview.ExerciseReviewBean> exerciseList, int index, boolean isAnswerRecord) {
        this.exerciseList = exerciseList;
        this.index = index;
        this.isAnswerRecord = isAnswerRecord;
    }

    @Keep
    public void setIndex(int index) {
        if (getBaseActivity()!=null&&getBaseActivity().isSchoolInstructor&&this.index == index){
            return;
        }
        this.index = index;
        if (adapter != null && adapter.selectExerciseIndex != index) {
            adapter.selectExerciseIndex = index;
            adapter.notifyDataSetChanged();
        }
        nextExercise();
    }

    @Keep
    public ScrollView getScrollView() {
        return exercise_scroll_view;
    }

    /**
     * Holds one numbered cell per exercise. selectExerciseIndex is kept equal to the fragment's
     * index: updateSelectIndex sets the adapter first, and setIndex syncs it when the change comes
     * from outside.
     */
    private class IndexAdapter extends RecyclerView.Adapter<IndexHolder> {
        int selectExerciseIndex;

        @Override
        public IndexHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_wx_tab_index_item, parent, false);
            return new IndexHolder(v, this);
        }

        @Override
        public void onBindViewHolder(IndexHolder holder, int position) {
            holder.checkedTextView.setText(String.valueOf(position + 1));
            setIndexBackground(holder.checkedTextView, position == selectExerciseIndex, exerciseList.get(position).correct);
        }

        @Override
        public int getItemCount() {
            return exerciseList == null ? 0 : exerciseList.size();
        }

        private void clickItem(IndexHolder vh) {
            // Plays the click sound and then selects the holder's current adapter position, which
            // is read at click time rather than at bind time.
            activity.playSound("08公布结果-答案解析点题.mp3");
            updateSelectIndex(vh.getAdapterPosition());
        }

        private void updateSelectIndex(int index) {
            // Returns early on the selected index, so clicking the highlighted cell again neither
            // plays a reload nor rebuilds the exercise. Otherwise it rebinds only the old and new
            // cells before calling setIndex.
            if (selectExerciseIndex == index) {
                return;
            }
            int lastIndex = selectExerciseIndex;
            selectExerciseIndex = index;
            notifyItemChanged(lastIndex);
            notifyItemChanged(selectExerciseIndex);
            setIndex(index);
        }

        private void adjustSelectIndex(boolean toNext) {
            // Clamps the move to the list bounds. With 5 items and 4 selected, next gives min(5,
            // 4) = 4, so updateSelectIndex returns without change. The strip still scrolls so the
            // selected cell stays visible.
            if (exerciseList == null || exerciseList.isEmpty()) {
                return;
            }
            if (toNext) {
                updateSelectIndex(Math.min(selectExerciseIndex + 1, exerciseList.size() - 1));
            } else {
                updateSelectIndex(Math.max(selectExerciseIndex - 1, 0));
            }
            recyclerView.scrollToPosition(selectExerciseIndex);
        }

        private void setIndexBackground(SquareTextView indexView, boolean checked, boolean isCorrect) {
            // Both branches set the checked state in the same way and differ only in the
            // background: green for a correct answer, red otherwise.
            if (isCorrect) {
                indexView.setChecked(checked);
                indexView.setBackgroundResource(R.drawable.wx_image_index_green);
            } else {
                indexView.setChecked(checked);
                indexView.setBackgroundResource(R.drawable.wx_image_index_red);
            }
        }
    }


    private static class IndexHolder extends RecyclerView.ViewHolder {
        /**
         * Passes itself to the adapter on click, so the position is taken from the holder when
         * clicked.
         */
        SquareTextView checkedTextView;
        IndexAdapter adapter;

        IndexHolder(View itemView, final IndexAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            checkedTextView = itemView.findViewById(R.id.text);
            checkedTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.clickItem(IndexHolder.this);
                }
            });
        }
    }


    private RecyclerView recyclerView;
    private ViewTreeObserver.OnGlobalFocusChangeListener focusChangeListener;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Uses the base class's choice of inflater to inflate the review layout.
        inflater = chooseLayoutInflater(inflater);
        View view = inflater.inflate(R.layout.fragment_exercise_review, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter's selection is seeded from index before setAdapter, so the first bind
        // highlights the right cell. setExerciseLayout runs before nextExercise so that the frame
        // is registered when the exercise is rendered or cleared.
        super.onViewCreated(view, savedInstanceState);
        shouldRequestFocus = false;
        ViewGroup exerciseFrame = view.findViewById(R.id.exercise_frame);
        recyclerView = view.findViewById(R.id.index_scroll_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        adapter = new IndexAdapter();
        adapter.selectExerciseIndex = index;
        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(index);
        // Moving focus onto an index cell, for example with a remote's D-pad, clicks it. Focusing
        // an item therefore selects its exercise without a separate confirm press. The listener
        // goes with the view, in onDestroyView.
        recyclerView.getViewTreeObserver().addOnGlobalFocusChangeListener(focusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                if (newFocus instanceof SquareTextView) {
                    newFocus.performClick();
                }
            }
        });
        ImageView index_left = view.findViewById(R.id.index_left);
        // The arrows are debounced with the shared clickTime. For example, right at 0 ms is
        // accepted, left at 600 ms is ignored, and right at 1200 ms is accepted.
        ImageView index_right = view.findViewById(R.id.index_right);
        index_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - clickTime < 1000) {
                    return;
                }
                clickTime = System.currentTimeMillis();
                adapter.adjustSelectIndex(false);
            }
        });
        index_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - clickTime < 1000) {
                    return;
                }
                clickTime = System.currentTimeMillis();
                adapter.adjustSelectIndex(true);
            }
        });
        // In an instructor's answer record the index strip and arrows are hidden and only the
        // scroll view takes focus. Down and left lead back to the scroll view itself, so focus
        // cannot leave it that way. Up is set to NO_ID, which means no explicit target.
        if (getBaseActivity()!=null&&getBaseActivity().isSchoolInstructor&&isAnswerRecord){
            recyclerView.setVisibility(View.GONE);
            index_left.setVisibility(View.GONE);
            index_right.setVisibility(View.GONE);
            view.findViewById(R.id.top_bg).setVisibility(View.GONE);
            exercise_scroll_view = view.findViewById(R.id.exercise_scroll_view);
            exercise_scroll_view.setFocusable(true);
            exercise_scroll_view.setFocusableInTouchMode(true);
            exercise_scroll_view.setNextFocusDownId(exercise_scroll_view.getId());
            exercise_scroll_view.setNextFocusLeftId(exercise_scroll_view.getId());
            exercise_scroll_view.setNextFocusUpId(View.NO_ID);
        }
        setExerciseLayout(exerciseFrame);
        nextExercise();
    }

    @Override
    public void onDestroyView() {
        // Removes the focus listener added in onViewCreated. Without this it would keep clicking
        // cells and holding this fragment after the view is gone.
        recyclerView.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusChangeListener);
        super.onDestroyView();
    }

    private void nextExercise() {
        // Stops any playing media first, so audio or video from the previous exercise does not go
        // on over the next one.
        if (activity != null) {
            activity.getExoUtil().stop();
        }
        // An index past the end clears the frame and returns. With an empty list and index 0, the
        // test 0 > -1 is true, so nothing is rendered.
        if (index > exerciseList.size() - 1) {
            getExerciseLayout().removeAllViews();
            return;
        }
        // The flags are reset before parsing because parseCurrentAnalyse sets isAudio only for an
        // audio analysis.
        resetExercise();
        pause = false;
        isAudio = false;
        currentExercise = exerciseList.get(index);
        parseCurrentExercise(currentExercise.content);
    }


    @Override
    protected void inflateExercise(Exercise exercise) {
        // The analysis section is added after the base class has built the question, so it appears
        // below it.
        super.inflateExercise(exercise);
        parseCurrentAnalyse(exercise.analyse);
    }

    private void parseCurrentAnalyse(final Exercise.Analyse analyse) {
        // Shows only the first non-empty form, in this order: rich-text link, audio, video, simple
        // text, and then a fixed placeholder. An analysis with both audio and video shows only the
        // audio button. The audio views are kept in fields so playStateChange can switch them
        // later.
        ViewGroup exerciseFrame = addExerciseView(R.layout.layout_exercise_review_analyse);
        TextView exerciseAnalyse = (TextView) exerciseFrame.findViewById(R.id.exercise_analyse);
        ConstraintLayout richTextAudioLayout = (ConstraintLayout) exerciseFrame.findViewById(R.id.rich_text_audio_layout);
        ImageView richTextImg = (ImageView) exerciseFrame.findViewById(R.id.rich_text_img);
        LinearLayout audioLayout = (LinearLayout) exerciseFrame.findViewById(R.id.audio_layout);
        audioPlayImg = (ImageView) exerciseFrame.findViewById(R.id.audio_play_img);
        audioPauseImg = (ImageView) exerciseFrame.findViewById(R.id.audio_pause_img);
        audioNoticeTv = (TextView) exerciseFrame.findViewById(R.id.audio_notice);
        ImageView videoPlayImg = (ImageView) exerciseFrame.findViewById(R.id.video_play_img);
        if (analyse != null) {
            // Text is hidden first. Only the simple-text branch and the two placeholder branches
            // show it again.
            exerciseAnalyse.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(analyse.rich_text_url)) {
                richTextAudioLayout.setVisibility(View.VISIBLE);
                richTextImg.setVisibility(View.VISIBLE);
                richTextImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebViewUtil.openView(analyse.rich_text_url);
                    }
                });
            } else if (!TextUtils.isEmpty(analyse.audio_url)) {
                isAudio = true;
                ViewGroup.LayoutParams playLayoutParams = audioPlayImg.getLayoutParams();
                ViewGroup.LayoutParams pauseLayoutParams = audioPauseImg.getLayoutParams();
                // On tablets the play and pause icons become 60dp squares. Phones keep the layout
                // size.
                if (Utils.isTablet(activity)) {
                    int imgWidth = Utils.dp2px(activity, 60);
                    playLayoutParams.width = imgWidth;
                    playLayoutParams.height = imgWidth;
                    pauseLayoutParams.width = imgWidth;
                    pauseLayoutParams.height = imgWidth;
                }
                richTextAudioLayout.setVisibility(View.VISIBLE);
                audioLayout.setVisibility(View.VISIBLE);
                audioPlayImg.setVisibility(View.VISIBLE);
                audioNoticeTv.setVisibility(View.VISIBLE);
                // The same playPause call pauses in the pause handler and resumes here. pause
                // decides between resuming and starting playAudio from the URL.
                audioPlayImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pause) {
                            activity.playPause();
                        } else {
                            playAudio(analyse.audio_url);
                        }
                    }
                });
                audioPauseImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // pause is set before the pause call, so the next press on play resumes
                        // rather than restarts.
                        pause = true;
                        activity.playPause();
                    }
                });
            } else if (!TextUtils.isEmpty(analyse.video_url)) {
                // Hides the rich-text and audio area and opens the video through the activity with
                // an empty second argument.
                richTextAudioLayout.setVisibility(View.GONE);
                videoPlayImg.setVisibility(View.VISIBLE);
                videoPlayImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onVideoPlay(analyse.video_url,"");
                    }
                });
            } else if (!TextUtils.isEmpty(analyse.simple_text)) {
                exerciseAnalyse.setVisibility(View.VISIBLE);
                exerciseAnalyse.setText(analyse.simple_text);
            } else {
                exerciseAnalyse.setVisibility(View.VISIBLE);
                exerciseAnalyse.setText("本题暂无解析内容");
            }
        } else {
            exerciseAnalyse.setVisibility(View.VISIBLE);
            exerciseAnalyse.setText("本题暂无解析内容");
        }
    }

    @Override
    protected ViewGroup inflateQuestion1(Exercise exercise, int mode) {
        // Hides the top padding space that the base question layout includes.
        ViewGroup parent = super.inflateQuestion1(exercise, mode);
        View topSpace = parent.findViewById(R.id.top_padding_space);
        topSpace.setVisibility(View.GONE);
        return parent;
    }

    @Override
    protected ViewGroup inflateTextAnswer(Exercise exercise) {
        // Options fill the four slots by position. The correct option gets the right icon and
        // background; a wrong option whose content equals my_answer exactly gets the wrong icon;
        // the others stay plain. For options A, B (correct) and C with my_answer equal to C's
        // content: B is marked right, C wrong, A plain. If the user chose B, only the right mark
        // shows.
        ViewGroup parent = super.inflateTextAnswer(exercise);
        View[] choiceView = new View[]{
                parent.findViewById(R.id.choice1),
                parent.findViewById(R.id.choice2),
                parent.findViewById(R.id.choice3),
                parent.findViewById(R.id.choice4)
        };
        ImageView[] choiceResultView = new ImageView[]{
                (ImageView) parent.findViewById(R.id.choice1_result),
                (ImageView) parent.findViewById(R.id.choice2_result),
                (ImageView) parent.findViewById(R.id.choice3_result),
                (ImageView) parent.findViewById(R.id.choice4_result)};

        List<Exercise.OptionsBean> options = exercise.options;
        for (int i = 0; i < options.size(); i++) {
            Exercise.OptionsBean option = options.get(i);
            if (option.is_correct) {
                choiceResultView[i].setImageResource(R.drawable.wx_exercise_right);
                choiceResultView[i].setVisibility(View.VISIBLE);
                choiceView[i].setBackgroundResource(R.drawable.wx_choice_right_bg);
                showSelect(choiceView[i]);
            } else {
                if (option.content != null && option.content.equals(currentExercise.my_answer)) {
                    choiceResultView[i].setImageResource(R.drawable.wx_exercise_wrong);
                    choiceResultView[i].setVisibility(View.VISIBLE);
                    choiceView[i].setBackgroundResource(R.drawable.wx_choice_wrong_bg);
                    showSelect(choiceView[i]);
                } else {
                    choiceView[i].setBackgroundResource(R.drawable.wx_text_choice_bg);
                }
            }
            // Choices are made unfocusable so D-pad navigation does not stop on read-only options.
            choiceView[i].setFocusable(false);
        }
        return parent;
    }

    @Override
    protected void clickedChoice(final Exercise.OptionsBean option, final View choiceView, final ImageView choiceResultView,int index) {

    }

    @Override
    protected ViewGroup inflateJudgeAnswer(Exercise exercise) {
        // Works like the text-choice marking but with two slots and the judge-style backgrounds.
        ViewGroup parent = super.inflateJudgeAnswer(exercise);
        List<Exercise.OptionsBean> options = exercise.options;
        TextView[] optionView = new TextView[]{(TextView) parent.findViewById(R.id.choice1),
                (TextView) parent.findViewById(R.id.choice2)};
        ImageView[] choiceResultView = new ImageView[]{(ImageView) parent.findViewById(R.id.choice1_result),
                (ImageView) parent.findViewById(R.id.choice2_result)};

        for (int i = 0; i < options.size(); i++) {
            Exercise.OptionsBean option = options.get(i);
            if (option.is_correct) {
                choiceResultView[i].setImageResource(R.drawable.wx_exercise_right);
                choiceResultView[i].setVisibility(View.VISIBLE);
                optionView[i].setBackgroundResource(R.drawable.wx_choice_right_bg2);
                showSelect(optionView[i]);
            } else {
                if (option.content != null && option.content.equals(currentExercise.my_answer)) {
                    choiceResultView[i].setImageResource(R.drawable.wx_exercise_wrong);
                    choiceResultView[i].setVisibility(View.VISIBLE);
                    optionView[i].setBackgroundResource(R.drawable.wx_choice_wrong_bg2);
                    showSelect(optionView[i]);
                } else {
                    optionView[i].setBackgroundResource(R.drawable.wx_text_choice_judge_bg);
                }
            }
            optionView[i].setFocusable(false);
        }
        return parent;
    }

    @Override
    protected ViewGroup inflateImgAnswer(Exercise exercise) {
        // Marks image options like text options, but without calling showSelect.
        ViewGroup parent = super.inflateImgAnswer(exercise);
        List<Exercise.OptionsBean> options = exercise.options;
        View[] choiceView = new View[]{
                parent.findViewById(R.id.choice1),
                parent.findViewById(R.id.choice2),
                parent.findViewById(R.id.choice3),
                parent.findViewById(R.id.choice4)
        };
        ImageView[] choiceResultView = new ImageView[]{(ImageView) parent.findViewById(R.id.choice1_result),
                (ImageView) parent.findViewById(R.id.choice2_result),
                (ImageView) parent.findViewById(R.id.choice3_result),
                (ImageView) parent.findViewById(R.id.choice4_result)};

        for (int i = 0; i < options.size(); i++) {
            Exercise.OptionsBean option = options.get(i);
            if (option.is_correct) {
                choiceResultView[i].setImageResource(R.drawable.wx_exercise_right);
                choiceResultView[i].setVisibility(View.VISIBLE);
                choiceView[i].setBackgroundResource(R.drawable.wx_choice_right_bg);
            } else {
                if (option.content != null && option.content.equals(currentExercise.my_answer)) {
                    choiceResultView[i].setImageResource(R.drawable.wx_exercise_wrong);
                    choiceResultView[i].setVisibility(View.VISIBLE);
                    choiceView[i].setBackgroundResource(R.drawable.wx_choice_wrong_bg);
                } else {
                    choiceView[i].setBackgroundResource(R.drawable.wx_text_choice_bg);
                }
            }
            choiceView[i].setFocusable(false);
        }
        return parent;
    }

    @Override
    protected void inflateAudioScore(final Exercise exercise) {
        ViewGroup exerciseFrame = addExerciseView(R.layout.layout_wx_audio_score);

        final AudioScoreView scoreBtnView = (AudioScoreView) exerciseFrame.findViewById(R.id.audio_socre_btn);
        final View playBgView = exerciseFrame.findViewById(R.id.audio_socre_play_bg);
        final View resultBgView = exerciseFrame.findViewById(R.id.audio_socre_result_bg);
        final ImageView playImgView = (ImageView) exerciseFrame.findViewById(R.id.audio_socre_play_img);
        View scoreVoiceLineView = exerciseFrame.findViewById(R.id.audio_score_voice_line);
        scoreVoiceLineView.setVisibility(View.GONE);
        playBgView.setVisibility(View.VISIBLE);
        resultBgView.setVisibility(View.VISIBLE);

        exerciseFrame.findViewById(R.id.bottom_layout).setVisibility(View.GONE);
        exerciseFrame.findViewById(R.id.audio_score_submit).setVisibility(View.GONE);
        exerciseFrame.findViewById(R.id.audio_score_tips).setVisibility(View.GONE);

        // The saved map links an exercise id, as a string, to a recording index stored as text.
        // With no entry, or no file for that index, the play circle stays gray and has no click
        // handler.
        final HashMap<String, String> audioIndexMap = PreferenceUtil.getAudioIndex(activity);
        if (audioIndexMap == null || audioIndexMap.get(String.valueOf(exercise.id)) == null) {
            playBgView.setBackgroundResource(R.drawable.wx_audio_score_circle_gray_bg);
        } else {
            File audioFile = getAudioScoreFileByIndex(exercise, Integer.parseInt(audioIndexMap.get(String.valueOf(exercise.id))));
            if (!audioFile.exists()) {
                playBgView.setBackgroundResource(R.drawable.wx_audio_score_circle_gray_bg);
            } else {
                playBgView.setBackgroundResource(R.drawable.wx_audio_score_circle_bg);
                playBgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the index again from the same captured map at click time.
                        playAudioScore(exercise, Integer.parseInt(audioIndexMap.get(String.valueOf(exercise.id))));
                    }
                });
            }
        }
        // If the GIF cannot be loaded, a static image is shown instead.
        try {
            audioScoreGif = new GifDrawable(getResources(), R.drawable.wx_audio_score_play);
            playImgView.setImageDrawable(audioScoreGif);
        } catch (Exception e) {
            e.printStackTrace();
            playImgView.setImageResource(R.drawable.wx_audio_score_play);
        }
        // Jumps to the last frame and stops, so the animation rests as a still idle image until
        // playback starts.
        audioScoreGif.seekToFrame(audioScoreGif.getNumberOfFrames() - 1);
        audioScoreGif.stop();

        scoreBtnView.setEnabled(false);
        LabelView scoreTxtView = (LabelView) exerciseFrame.findViewById(R.id.audio_socre_result_text);
        // An empty answer shows a score of "0". The result circle is green when the answer was
        // correct and red otherwise.
        scoreTxtView.setText(TextUtils.isEmpty(currentExercise.my_answer) ? "0" : currentExercise.my_answer);
        resultBgView.setBackgroundResource(currentExercise.correct ? R.drawable.wx_audio_score_circle_green_bg : R.drawable.wx_audio_score_circle_red_bg);
    }

    @Override
    protected ViewGroup inflateTextSort(Exercise exercise, boolean shuffle) {
        // The next button is hidden. On OTT devices direct children are made unfocusable so focus
        // skips the read-only sort.
        ViewGroup view = super.inflateTextSort(exercise, shuffle);
        ImageView sortResultView = (ImageView) view.findViewById(R.id.sort_result);
        View nextView =  view.findViewById(R.id.sort_next);
        nextView.setVisibility(View.GONE);
        if (activity.isOtt){
            for (int i = 0; i<view.getChildCount();i++){
                View child = view.getChildAt(i);
                child.setFocusable(false);
            }
        }
        if (currentExercise.correct) {
            sortResultView.setImageResource(R.drawable.wx_exercise_right);
            sortResultView.setVisibility(View.VISIBLE);
        } else {
            sortResultView.setImageResource(R.drawable.wx_exercise_wrong);
            sortResultView.setVisibility(View.VISIBLE);
        }
        // my_answer is parsed as a JSON int array. "[3,1,2]" fills selectChoices with the contents
        // whose index is 3, 1 and 2, in that order. Ids past the array length are dropped, an
        // unknown id leaves a null slot, and an empty answer parses to null, which fills nothing.
        Type listType = new TypeToken<int[]>() {
        }.getType();
        Gson gson = new Gson();
        int[] ids;
        ids = gson.fromJson(currentExercise.my_answer, listType);
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                Exercise.ContentBean content = getContentFromAnswer(exercise, id);
                if (i < selectChoices.length) {
                    selectChoices[i] = content;
                }
            }
        }
        updateTextSortViews();
        return view;
    }

    @Override
    protected void clickTextSortView(View v, Exercise exercise) {

    }

    @Override
    protected void clickSortChoice(CheckedTextView v, Exercise.ContentBean choice) {

    }

    private Exercise.ContentBean getContentFromAnswer(Exercise exercise, int id) {
        // Searches destination_sequence in order and returns the first content whose index
        // matches, or null if none does.
        for (int i = 0; i < exercise.destination_sequence.size(); i++) {
            Exercise.ContentBean content = exercise.destination_sequence.get(i);
            if (content.index == id) {
                return content;
            }
        }
        return null;
    }

    @Override
    protected void clickedSortNext(Exercise exercise, ImageView resultView) {

    }

    @Override
    protected ViewGroup inflateImgSort(Exercise exercise) {
        // Follows the text sort override, but redraws with updateImageSortViews.
        ViewGroup view = super.inflateImgSort(exercise);
        ImageView sortResultView = (ImageView) view.findViewById(R.id.sort_result);
        View nextView =  view.findViewById(R.id.sort_next);
        nextView.setVisibility(View.GONE);
        if (activity.isOtt){
            for (int i = 0; i<view.getChildCount();i++){
                View child = view.getChildAt(i);
                child.setFocusable(false);
            }
        }
        if (currentExercise.correct) {
            sortResultView.setImageResource(R.drawable.wx_exercise_right);
            sortResultView.setVisibility(View.VISIBLE);
        } else {
            sortResultView.setImageResource(R.drawable.wx_exercise_wrong);
            sortResultView.setVisibility(View.VISIBLE);
        }
        Type listType = new TypeToken<int[]>() {
        }.getType();
        Gson gson = new Gson();
        int[] ids;
        ids = gson.fromJson(currentExercise.my_answer, listType);
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                Exercise.ContentBean content = getContentFromAnswer(exercise, id);
                if (i < selectChoices.length) {
                    selectChoices[i] = content;
                }
            }
        }
        updateImageSortViews();
        return view;
    }

    @Override
    protected void clickSortChoice(CheckedImageView v, Exercise.ContentBean choice) {

    }

    @Override
    protected void clickImageSortView(View v, Exercise exercise) {

    }

    @Override
    protected void clickedTextInputNext(ImageView resultView) {

    }

    @Override
    protected void inflateTextInput(Exercise exercise, boolean isVoiceSpell) {
        ViewGroup exerciseFrame = addExerciseView(R.layout.layout_wx_input2);
        TextInputView textInputView = (TextInputView) exerciseFrame.findViewById(R.id.question_text_input);
        ImageView resultView = (ImageView) exerciseFrame.findViewById(R.id.input_result);

        if (currentExercise.correct) {
            resultView.setImageResource(R.drawable.wx_exercise_right);
            resultView.setVisibility(View.VISIBLE);
        } else {
            resultView.setImageResource(R.drawable.wx_exercise_wrong);
            resultView.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(currentExercise.my_answer)) {
            textInputView.showUserResult(currentExercise.my_answer, isVoiceSpell);
        } else if (!TextUtils.isEmpty(exercise.question.input)) {
            textInputView.setText(exercise.question.input, isVoiceSpell);
        } else if (!TextUtils.isEmpty(exercise.question.attach) && exercise.question.attach_type.equals("文字")) {
            textInputView.setText(exercise.question.attach, isVoiceSpell);
        }
    }


    @Override
    protected ViewGroup inflateMathInput(Exercise exercise) {
        // Hides the math keyboard. A non-empty answer is set and then shown with showResult; an
        // empty one leaves the field as the base class built it.
        ViewGroup view = super.inflateMathInput(exercise);
        View keyboardLayout = view.findViewById(R.id.keyboard_layout);
        keyboardLayout.setVisibility(View.GONE);
        MathView inputView = (MathView) view.findViewById(R.id.question_math_input);
        ImageView resultView = (ImageView) view.findViewById(R.id.input_result);

        if (currentExercise.correct) {
            resultView.setImageResource(R.drawable.wx_exercise_right);
            resultView.setVisibility(View.VISIBLE);
        } else {
            resultView.setImageResource(R.drawable.wx_exercise_wrong);
            resultView.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(currentExercise.my_answer)) {
            inputView.setText(currentExercise.my_answer);
            inputView.showResult();
        }
        return view;
    }

    @Override
    protected void clickedMathInputNext(ImageView resultView) {

    }

    @Override
    public void playStateChange(boolean playWhenReady, int playbackState) {
        super.playStateChange(playWhenReady, playbackState);
        if (playWhenReady && playbackState == ExoUtil.STATE_READY) {
            if (audioPlayImg != null && audioPauseImg != null && audioNoticeTv != null && isAudio) {
                audioPlayImg.setVisibility(View.GONE);
                audioPauseImg.setVisibility(View.VISIBLE);
                audioNoticeTv.setText("点击暂停播放音频解析");
            }
        } else {
            if (audioPlayImg != null && audioPauseImg != null && audioNoticeTv != null && isAudio) {
                audioPlayImg.setVisibility(View.VISIBLE);
                audioPauseImg.setVisibility(View.GONE);
                audioNoticeTv.setText("点击播放音频解析");
            }
        }
    }
}
