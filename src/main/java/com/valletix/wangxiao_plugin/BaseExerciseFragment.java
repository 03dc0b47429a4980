/*
 * Abstract fragment base that turns one Exercise into views for four exercise types ("选择题"
 * options, "朗读题" recording, "填空题" keyboards, "排序题" ordering) and grades the learner's answer.
 * parseCurrentExercise drives it: inflateExercise dispatches on exercise.type, each inflate method
 * queues its layouts through addExerciseView into viewsToAdd, and the queued views then replace
 * the container's children under a slide transition. Answer handlers guard on userClicked, call
 * the overridable hooks submitExercise, exerciseCompleted and showCorrectChoice, and show a right
 * or wrong icon. Per-exercise state lives in fields that resetExercise clears, so it must run
 * before each new exercise is parsed. Audio plays through the activity's ExoUtil player, and
 * playStateChange animates the GIF icon that started the playback.
 */
package com.valletix.wangxiao_plugin;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.carlos.voiceline.mylibrary.VoiceLineView;
import com.google.gson.Gson;
import com.valletix.wangxiao_base.LabelView;
import com.valletix.wangxiao_plugin.view.CheckedTextView;
import com.valletix.wangxiao_plugin.view.MathView;
import com.valletix.wangxiao_plugin.view.TextInputView;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.tools.PermissionUtil;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.BaseActivity;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.util.AnimUtil;
import com.jalrorix.wangxiao.util.ExoUtil;
import com.jalrorix.wangxiao.util.RxTimerUtil;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.util.guide.GuideHelper;
import com.jalrorix.wangxiao.util.guide.GuideInfo;
import com.jalrorix.wangxiao.view.AudioScoreView;
import com.jalrorix.wangxiao.view.CheckedImageView;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

public abstract class BaseExerciseFragment extends PluginFragment {

    /**
     * Number of slots in every per-layout view array; the sort layouts look up six views by id,
     * while the choice layouts fill only the first four or two.
     */
    private static final int MAX_CHOICE = 6;
    /**
     * Lower-case key characters in the same order as the keyView array built in inflateKeyboard,
     * so a key's array index picks its character; the last three entries are apostrophe, dash and
     * space.
     */
    private static final char[] CHARS = {
            'q','w','e','r','t','y','u','i','o','p',
            'a','s','d','f','g','h','j','k','l',
            'z','x','c','v','b','n','m','\'','-', ' ',
    };
    /**
     * Upper-case twin of CHARS with the same length and order, used when the caps key is checked;
     * the punctuation entries are identical in both tables.
     */
    private static final char[] CHARS_UPPER = {
            'Q','W','E','R','T','Y','U','I','O','P',
            'A','S','D','F','G','H','J','K','L',
            'Z','X','C','V','B','N','M','\'','-', ' ',
    };
    /**
     * Digit for each of the first ten entries of the number keypad in inflateMathInput, where
     * keyView[i] is the key for digit i.
     */
    private static final char[] DIGITS = {
            '0','1','2','3','4','5','6','7','8','9',
    };
    /**
     * Play icon of the question's reference audio, also reused as the play icon on the sort
     * layouts; playReference and playSortAudio make it currentGif.
     */
    private GifDrawable gifDrawable;
    /**
     * Play icon of a "语音" attachment in inflateQuestion1; playAttach makes it currentGif.
     */
    private GifDrawable attachGifDrawable;
    /**
     * Play icon of the recorded answer on the audio score layout; unlike the other icons it rests
     * on its last frame when idle.
     */
    protected GifDrawable audioScoreGif;
    /**
     * The icon tied to the audio now playing, set just before each play call so playStateChange
     * knows which GIF to start, stop and rewind.
     */
    private GifDrawable currentGif;
    private ViewGroup exerciseLayout;
    /**
     * Sort slot that receives the next picked item; it is highlighted by the update methods and
     * moved by slot clicks and by focusNextEmptyIndex.
     */
    private int currentSortIndex;
    /**
     * Set by the first answer submission and checked by every submit handler so that one exercise
     * can be answered only once until resetExercise clears it.
     */
    protected boolean userClicked;
    private TransitionSet transitionSet;
    /**
     * One entry per destination slot, holding the item the learner placed there or null for an
     * empty slot; position i is correct when it holds the item whose index is i.
     */
    protected Exercise.ContentBean[] selectChoices;
    protected CheckedTextView[] sortTextItems;
    protected CheckedImageView[] sortImageItems;
    private TextInputView textInputView;
    private MathView mathView;
    private ViewGroup keyboardView;
    /**
     * True while a recording is in progress; playAudio and playAudioList do nothing while it is
     * set so playback cannot overlap the microphone.
     */
    private boolean isAudioScore;
    /**
     * Ordered queue of sort-exercise audio sources, played in one go by playSortAudio.
     */
    private List<String> audioList = new ArrayList<>();
    /**
     * Result icon beside the correct option, remembered while options are inflated so showAnswer
     * and showCorrectChoice can reveal it.
     */
    private ImageView correctChoiceView;
    /**
     * Layouts inflated for the current exercise, in display order; parseCurrentExercise adds them
     * to the container after removing the old children.
     */
    private List<ViewGroup> viewsToAdd = new ArrayList<>();
    private AudioScoreView audioScoreBtn;
    private TextView audioScoreTipsView;
    private TextView audioScoreInfoView;
    private LabelView audioScoreResultTxtView;
    private View audioScorePlayView;
    private View audioScoreResultView;
    private VoiceLineView audioScoreVoiceLine;
    private TextView audioScoreSubmitView;
    /**
     * Recording index passed to playAudioScore from the play button; this class only resets it to
     * 0.
     */
    protected int evaluationIndex;
    /**
     * Cleared on reset; this class never reads or writes entries itself.
     */
    protected HashMap<Integer, Integer> scoreMap = new HashMap<>();
    /**
     * Clickable views in the order selectIndex addresses them, so an external index can focus and
     * click an option, sort item or keypad key.
     */
    private List<View> choiceViews = new ArrayList<>();
    /**
     * Set when the OTT QR-code layout replaces the recording panel; reset to false for every
     * exercise.
     */
    protected boolean scrollBottom;
    /**
     * Whether the learner may record; the long-press callbacks refuse to start or stop a recording
     * without it.
     */
    private boolean hasPermission;
    /**
     * When true, the inflate methods move focus to their first control on OTT devices; when false,
     * focus stays where it is.
     */
    protected boolean shouldRequestFocus = true;
    /**
     * Image slots of the current image sort layout, indexed like selectChoices; null outside image
     * sorts so updateImageSortViews returns early.
     */
    private ImageView[] sortImageViews;
    /**
     * Text slots of the current text sort layout, indexed like selectChoices; null outside text
     * sorts so updateTextSortViews returns early.
     */
    private CheckedTextView[] sortTextViews;

    protected void setExerciseLayout(ViewGroup exerciseLayout) {
        this.exerciseLayout = exerciseLayout;
    }

    protected ViewGroup getExerciseLayout() {
        return exerciseLayout;
    }

    public AudioScoreView getAudioScoreBtn() {
        return audioScoreBtn;
    }

    public TextView getAudioScoreTipsView() {
        return audioScoreTipsView;
    }

    public TextView getAudioScoreInfoView() {
        return audioScoreInfoView;
    }

    public LabelView getAudioScoreResultTxtView() {
        return audioScoreResultTxtView;
    }

    public View getAudioScorePlayView() {
        return audioScorePlayView;
    }

    public TextView getAudioScoreSubmitView() {
        return audioScoreSubmitView;
    }

    public View getAudioScoreResultView() {
        return audioScoreResultView;
    }

    public VoiceLineView getAudioScoreVoiceLine() {
        return audioScoreVoiceLine;
    }

    /**
     * Inflates without attaching (third argument false) so nothing appears yet; the layout only
     * joins the screen when parseCurrentExercise adds everything queued in viewsToAdd.
     */
    protected ViewGroup addExerciseView(int res) {
        ViewGroup layout = (ViewGroup) LayoutInflater.from(getExerciseLayout().getContext()).inflate(res, getExerciseLayout(), false);
        viewsToAdd.add(layout);
        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any question or sort audio when the fragment leaves the foreground.
        activity.getExoUtil().stop();
    }

    /**
     * Clears all per-exercise state so the next parseCurrentExercise starts from empty queues and
     * null views; keyboardView is kept, so the text keyboard layout is inflated once and reused by
     * later exercises.
     */
    protected void resetExercise() {
        correctChoiceView = null;
        textInputView = null;
        mathView = null;
        isAudioScore = false;
        userClicked = false;
        transitionSet = null;
        viewsToAdd.clear();
        gifDrawable = null;
        attachGifDrawable = null;
        audioScoreGif = null;
        currentGif = null;
        currentSortIndex = 0;
        selectChoices = null;
        sortImageViews = null;
        sortTextViews = null;
        sortTextItems = null;
        sortImageItems = null;
        audioList.clear();
        choiceViews.clear();
        scrollBottom = false;
        scoreMap.clear();
        evaluationIndex = 0;
    }

    /**
     * 解析习题
     */
    protected void parseCurrentExercise(final Exercise exercise) {
        // Without a container there is nowhere to put the views, so nothing is inflated and
        // finishInflate is not called.
        if (getExerciseLayout() == null) {
            return;
        }
        //设置页面切换的动画
        if (!activity.isOldDevice()) {
            // Slide-left transitions are attached to the children still on screen before
            // inflating, so the old exercise slides out while the new one comes in.
            transitionSet = new TransitionSet();
            for (int i = 0; i < getExerciseLayout().getChildCount(); i++) {
                transitionSet.addTransition(new Slide(Gravity.LEFT).addTarget(getExerciseLayout().getChildAt(i)));
            }
        }
        // Fills viewsToAdd; a type that matches no case leaves it empty and the container ends up
        // blank.
        inflateExercise(exercise);
        //如果设备不流畅就取消动画
        if (!activity.isOldDevice()) {
            // The new layouts are not on screen yet; targeting them here lets the transition slide
            // them in from the right once they are added below.
            for (ViewGroup viewGroup : viewsToAdd) {
                transitionSet.addTransition(new Slide(Gravity.RIGHT).addTarget(viewGroup));
            }
            transitionSet.setDuration(300);
            transitionSet.addListener(new Transition.TransitionListenerAdapter() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    //渲染完成的通知
                    finishInflate();
                }
            });
            // Must run before removeAllViews and addView so the transition captures the old state
            // and animates the change; finishInflate then runs when the 300 ms slide ends.
            TransitionManager.beginDelayedTransition(getExerciseLayout(), transitionSet);
        } else {
            // On old devices no animation runs, and finishInflate is called here, before the new
            // views are added to the container.
            finishInflate();
        }
        // viewsToAdd is cleared only by resetExercise, so resetExercise must run before this
        // method or the previous exercise's layouts would be added again.
        getExerciseLayout().removeAllViews();
        for (ViewGroup viewGroup : viewsToAdd) {
            getExerciseLayout().addView(viewGroup);
        }
    }

    /**
     * 按题型加载布局
     */
    protected void inflateExercise(Exercise exercise) {
        // Each type first builds its question header through inflateQuestion1 with a type code (0,
        // 1 or 2) and then its answer area; "排序题" builds its own header inside the sort layout.
        switch (exercise.type) {
            case "选择题":
                inflateQuestion1(exercise, 0);
                inflateOptions(exercise);
                break;
            case "朗读题":
                inflateQuestion1(exercise, 1);
                inflateAudioScore(exercise);
                break;
            case "填空题":
                inflateQuestion1(exercise, 2);
                inflateInput(exercise);
                break;
            case "排序题":
                inflateQuestion2(exercise);
                break;
        }
    }

    /**
     * 通知所有子元素添加完成
     */
    protected void finishInflate() {

    }

    /**
     * 提交作答结果
     */
    protected void submitExercise(boolean is_correct, String user_answer) {
    }

    /**
     * 作答完成
     */
    protected void exerciseCompleted() {
    }

    /**
     * 显示正确答案
     */
    protected void showAnswer(Exercise exercise) {
        // Reveals the answer using the views remembered by the inflate methods; each branch checks
        // for null because the matching view exists only when that kind of layout was built.
        switch (exercise.type) {
            case "选择题":
                // correctChoiceView is null when no option was marked is_correct, and then nothing
                // is shown.
                if (correctChoiceView != null) {
                    correctChoiceView.setImageResource(R.drawable.wx_exercise_right);
                    correctChoiceView.setVisibility(View.VISIBLE);
                }
                break;
            case "填空题":
                // "字母" and "文字" both use the TextInputView from inflateTextInput, while "数字" uses
                // the MathView keypad.
                switch (exercise.sub_type) {
                    case "字母":
                    case "文字":
                        if (textInputView != null) {
                            textInputView.showResult();
                        }
                        break;
                    case "数字":
                        if (mathView != null) {
                            mathView.showResult();
                        }
                        break;
                }
                break;
            case "排序题":
                // Fills every slot with its correct item through the matching show method, then
                // refreshes the slot display.
                switch (exercise.sub_type) {
                    case "文字":
                    case "回填":
                        showCorrectTextChoice(exercise);
                        break;
                    case "图片":
                        showCorrectImgChoice(exercise);
                        break;
                }
                break;
            case "朗读题":
                break;
        }
    }

    /**
     * 第一种布局，在顶部
     */
    protected ViewGroup inflateQuestion1(final Exercise exercise, final int type) {
        // Header layout shared by the choice, read-aloud and fill-in types; type is 0, 1 or 2 as
        // passed by inflateExercise and changes the height, the text shown and the attachment
        // handling.
        final Exercise.QuestionBean questionBean = exercise.question;
        ViewGroup layout = addExerciseView(R.layout.layout_wx_question1);
        // Choice and read-aloud headers get a minimum height of 240 dp on tablets and 180 dp
        // elsewhere; fill-in headers size to their content.
        if (type == 0 || type == 1) {
            int minHeight = WxUtils.isTablet(activity) ? 240 : 180;
            layout.setMinimumHeight(Utils.dp2px(activity, minHeight));
        }
        final View titleLayout = layout.findViewById(R.id.title_layout);
        final TextView titleView = layout.findViewById(R.id.question_title);
        final ImageView referenceView = layout.findViewById(R.id.question_reference);
        final View referenceSpace = layout.findViewById(R.id.question_reference_space);
        final ImageView attachImageView = layout.findViewById(R.id.question_attach_image);
        final TextView attachTextView = layout.findViewById(R.id.question_attach_text);
        final View attachTextLayout = layout.findViewById(R.id.question_attach_text_bg);
        attachTextLayout.setFocusable(false);
        final TextView textView = layout.findViewById(R.id.question_text);
        titleView.setText(Html.fromHtml(questionBean.text));
        // Posted so the title has been laid out and getLineCount is real; activity is checked
        // because the fragment may be detached by the time the runnable runs.
        titleView.post(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    return;
                }
                int lines = titleView.getLineCount();
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) titleLayout.getLayoutParams();
                // Width-to-height ratio shrinks as the title wraps: 1 line gives 10:1, 3 lines
                // give 8:1, 10 lines give 1:1, while 0 or 11 and more lines fall back to 10:1.
                lp.dimensionRatio = WxUtils.format("%d:1", lines > 0 && lines < 11 ? 11 - lines : 10);
                titleLayout.setLayoutParams(lp);
                adjustTextSize(titleView);
            }
        });
        boolean hasText = false;
        // Fill-in (type 2) skips this because its input text is shown inside the input view built
        // by inflateTextInput or inflateMathInput.
        if (type != 2 && !TextUtils.isEmpty(questionBean.input)) {
            textView.setText(Html.fromHtml(questionBean.input.replaceAll("\n", "<br>")));
            textView.setVisibility(View.VISIBLE);
            textView.post(new Runnable() {
                @Override
                public void run() {
                    adjustTextSize(textView);
                }
            });
            hasText = true;
        }
        if (!TextUtils.isEmpty(questionBean.reference)) {
            referenceView.setVisibility(View.VISIBLE);
            referenceSpace.setVisibility(View.VISIBLE);
            // OTT devices navigate by focus, so the icon gets a focus ring, padding and
            // focusability, and takes focus when shouldRequestFocus is set.
            if (activity.isOtt) {
                int padding = Utils.dp2px(activity, 4);
                referenceView.setBackgroundResource(R.drawable.wx_circle_focus_bg);
                referenceView.setPadding(padding, padding, padding, padding);
                referenceView.setFocusable(true);
                if (shouldRequestFocus) {
                    referenceView.requestFocus();
                }
            }
            try {
                // An animated icon is used when the GIF can be decoded; otherwise the same
                // resource is set as a plain image.
                gifDrawable = new GifDrawable(getResources(), R.drawable.wx_interupt_audio_play);
                referenceView.setImageDrawable(gifDrawable);
            } catch (Exception e) {
                e.printStackTrace();
                referenceView.setImageResource(R.drawable.wx_interupt_audio_play);
            }
            // Hides any current guide and, 2000 ms later, points a guide at the replay icon;
            // errors while showing it are only logged.
            GuideHelper.hideGuide();
            delayHandle(2000, new RxTimerUtil.IRxNext() {
                @Override
                public void onTick(Long number) {

                }

                @Override
                public void onFinish() {
                    try {
                        GuideHelper.showSpecialWxGuide(getActivity(), referenceView, GuideInfo.PLAY_AUDIO_AGAIN);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Rewinds the icon to its first frame and stops it so it looks idle until
            // playStateChange starts it.
            gifDrawable.seekToFrame(0);
            gifDrawable.stop();
            referenceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playReference(questionBean);
                }
            });
            // Plays at once unless the exercise asks for manual play; the click listener above
            // still allows replay.
            if (!exercise.nonautomaticPlay) {
                playReference(questionBean);
            }
        }

        if (!TextUtils.isEmpty(questionBean.attach)) {
            // attach_type selects how attach is shown: "图片" as an image, "文字" as text in the box,
            // "语音" as a playable icon; other values leave the attachment hidden.
            if (questionBean.attach_type.equals("图片")) {
                attachImageView.setVisibility(View.VISIBLE);
                attachTextLayout.setVisibility(View.GONE);
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
                lp.topToBottom = R.id.question_attach_image;
                textView.setLayoutParams(lp);
                // The placeholder drawable serves both while loading and on error.
                Drawable d = getContext().getResources().getDrawable(R.drawable.wx_default_icon);
                GlideUtil.loadDrawable(activity, questionBean.attach,
                        d, d, true, 1, new GlideUtil.Callback() {
                            @Override
                            public void onResourceReady(Drawable resource) {
                                if (activity == null) {
                                    return;
                                }
                                ViewGroup.LayoutParams lp = attachImageView.getLayoutParams();
                                // The drawable's intrinsic height is treated as dp and converted
                                // to pixels, e.g. 200 becomes dp2px(200).
                                lp.height = Utils.dp2px(attachImageView.getContext(), resource.getIntrinsicHeight());
                                // Read-aloud headers on OTT use 60% of that height, so 200 dp
                                // becomes 120 dp; the multiply truncates back to int.
                                if (type == 1 && activity.isOtt) {
                                    lp.height *= 0.6;
                                }
                                attachImageView.setLayoutParams(lp);
                                attachImageView.setImageDrawable(resource);
                            }
                        });
            } else if (questionBean.attach_type.equals("文字")) {
                // Text attachments are shown unless this is a fill-in with no input text, because
                // in that case inflateTextInput and inflateMathInput put the attachment into the
                // input view instead.
                if (type != 2 || !TextUtils.isEmpty(questionBean.input)) {
                    attachImageView.setVisibility(View.GONE);
                    attachTextLayout.setVisibility(View.VISIBLE);
                    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
                    lp.topToBottom = R.id.question_attach_text_bg;
                    textView.setLayoutParams(lp);
                    attachTextView.setText(Html.fromHtml(questionBean.attach.replaceAll("\n", "<br>")));
                    hasText = true;
                }
            } else if (questionBean.attach_type.equals("语音")) {
                // The question text is anchored below the icon so it does not overlap it.
                attachImageView.setVisibility(View.VISIBLE);
                if (activity.isOtt) {
                    attachImageView.setBackgroundResource(R.drawable.wx_circle_focus_bg);
                    int padding = Utils.dp2px(activity, 4);
                    attachImageView.setPadding(padding, padding, padding, padding);
                    attachImageView.setFocusable(true);
                    if (shouldRequestFocus) {
                        attachImageView.requestFocus();
                    }
                }
                attachTextLayout.setVisibility(View.GONE);
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
                lp.topToBottom = R.id.question_attach_image;
                textView.setLayoutParams(lp);
                try {
                    // Same GIF resource as the reference icon but a separate drawable, so the two
                    // icons animate independently.
                    attachGifDrawable = new GifDrawable(getResources(), R.drawable.wx_interupt_audio_play);
                    attachImageView.setImageDrawable(attachGifDrawable);
                } catch (Exception e) {
                    e.printStackTrace();
                    attachImageView.setImageResource(R.drawable.wx_interupt_audio_play);
                }
                attachGifDrawable.seekToFrame(0);
                attachGifDrawable.stop();
                attachImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playAttach(questionBean);
                    }
                });
                // Auto-plays like the reference audio; if both exist, both plays are requested,
                // the second one last.
                if (!exercise.nonautomaticPlay) {
                    playAttach(questionBean);
                }
                GuideHelper.hideGuide();
                delayHandle(2000, new RxTimerUtil.IRxNext() {
                    @Override
                    public void onTick(Long number) {

                    }

                    @Override
                    public void onFinish() {
                        try {
                            GuideHelper.showSpecialWxGuide(getActivity(), attachImageView, GuideInfo.PLAY_AUDIO_AGAIN);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        // A read-aloud header with no input text and no text attachment shows
        // exercise.correct_answer so the learner has something to read.
        if (type == 1 && !hasText) {
            // When an attachment (image or audio) is present, the answer goes in the question text
            // under it; otherwise into the attachment text box.
            if (!TextUtils.isEmpty(questionBean.attach)) {
                textView.setText(Html.fromHtml(exercise.correct_answer));
                textView.setVisibility(View.VISIBLE);
                textView.post(new Runnable() {
                    @Override
                    public void run() {
                        adjustTextSize(textView);
                    }
                });
            } else {
                attachImageView.setVisibility(View.GONE);
                attachTextLayout.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
                lp.topToBottom = R.id.question_attach_text_bg;
                textView.setLayoutParams(lp);
                attachTextView.setText(Html.fromHtml(exercise.correct_answer));
            }
        }

        // Sizes the attachment box only when it is visible; it is visible when a text attachment
        // or the read-aloud answer was placed in it.
        if (attachTextView.getVisibility() == View.VISIBLE) {
            attachTextView.post(new Runnable() {
                @Override
                public void run() {
                    adjustTextSize(attachTextView);
                    // The second post waits for the relayout caused by the new text size, so
                    // getLineCount reflects the final size.
                    attachTextView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (activity == null) {
                                return;
                            }
                            int lines = attachTextView.getLineCount();
                            int ratio;
                            // One or two lines use a flat 9:1 box on tablets (8:1 elsewhere);
                            // longer text gets a taller 6:1 box (5:1 elsewhere).
                            if (lines == 1 || lines == 2) {
                                ratio = WxUtils.isTablet(activity) ? 9 : 8;
                            } else {
                                ratio = WxUtils.isTablet(activity) ? 6 : 5;
                            }
                            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)
                                    attachTextLayout.getLayoutParams();
                            lp.dimensionRatio = WxUtils.format("%d:1", ratio);
                            attachTextLayout.setLayoutParams(lp);
                        }
                    });
                }
            });
        }
        return layout;
    }

    /**
     * Picks a text size from the laid-out line count, so it is only meaningful after layout; one
     * line is largest and three or more lines smallest, e.g. two lines on a phone gives 16.
     */
    private void adjustTextSize(TextView textView) {
        if (activity == null) {
            return;
        }
        if (textView.getLineCount() == 1) {
            textView.setTextSize(activity.isOtt ? 25 : WxUtils.isTablet(activity) ? 21 : 18);
        } else if (textView.getLineCount() == 2) {
            textView.setTextSize(activity.isOtt ? 23 : WxUtils.isTablet(activity) ? 19 : 16);
        } else {
            textView.setTextSize(activity.isOtt ? 21 : WxUtils.isTablet(activity) ? 17 : 14);
        }
    }

    /**
     * currentGif is set before playing so playStateChange animates this icon rather than another
     * one.
     */
    private void playReference(Exercise.QuestionBean questionBean) {
        currentGif = gifDrawable;
        playAudio(questionBean.reference);
    }

    /**
     * Plays attach, which holds the audio source when attach_type is "语音".
     */
    private void playAttach(Exercise.QuestionBean questionBean) {
        currentGif = attachGifDrawable;
        playAudio(questionBean.attach);
    }

    /**
     * Only the first option's content_type decides the layout; any type other than "图片" or "文字"
     * inflates no options.
     */
    private void inflateOptions(Exercise exercise) {
        int optionsType = -1;
        Exercise.OptionsBean optionsBean = exercise.options.get(0);
        switch (optionsBean.content_type) {
            case "图片":
                optionsType = 1;
                break;
            case "文字":
                optionsType = 0;
                break;
        }
        //分别是图片和文字两种情况
        switch (optionsType) {
            // Exactly two options whose contents are shorter than 2 characters each (one character
            // or empty) get the two-button judge layout; everything else is a text list.
            case 0:
                //两种， 一种是文字的，一种是判断的
                if (exercise.options.size() == 2
                        && exercise.options.get(0).content.length() < 2
                        && exercise.options.get(1).content.length() < 2) {
                    inflateJudgeAnswer(exercise);
                } else {
                    inflateTextAnswer(exercise);
                }
                break;
            case 1:
                inflateImgAnswer(exercise);
                break;
        }
    }

    /**
     * Builds a text option list; only four option slots are looked up, so more than four options
     * would reach a null view.
     */
    protected ViewGroup inflateTextAnswer(Exercise exercise) {
        List<Exercise.OptionsBean> optionsBeans = exercise.options;
        final ViewGroup layout;
        boolean longText = false;
        int max;
        // Longest option text allowed in the compact layout: 20 characters on tablets, 16 on
        // phones.
        if (WxUtils.isTablet(activity)) {
            max = 20;
        } else {
            max = 16;
        }
        for (Exercise.OptionsBean optionsBean : optionsBeans) {
            if (optionsBean.content.length() > max) {
                longText = true;
                break;
            }
        }
        // If any option exceeds the limit, e.g. a 17-character option on a phone, the whole list
        // uses the second layout.
        layout = addExerciseView(longText ? R.layout.layout_wx_text_answer2 : R.layout.layout_wx_text_answer);
        // Arrays sized MAX_CHOICE but only indices 0 to 3 are filled.
        final View[] choiceView = new View[MAX_CHOICE];
        final TextView[] choiceTextView = new TextView[MAX_CHOICE];
        final ImageView[] choiceResultView = new ImageView[MAX_CHOICE];
        choiceView[0] = layout.findViewById(R.id.choice1);
        choiceView[1] = layout.findViewById(R.id.choice2);
        choiceView[2] = layout.findViewById(R.id.choice3);
        choiceView[3] = layout.findViewById(R.id.choice4);
        choiceTextView[0] = layout.findViewById(R.id.choice_text1);
        choiceTextView[1] = layout.findViewById(R.id.choice_text2);
        choiceTextView[2] = layout.findViewById(R.id.choice_text3);
        choiceTextView[3] = layout.findViewById(R.id.choice_text4);
        choiceResultView[0] = layout.findViewById(R.id.choice1_result);
        choiceResultView[1] = layout.findViewById(R.id.choice2_result);
        choiceResultView[2] = layout.findViewById(R.id.choice3_result);
        choiceResultView[3] = layout.findViewById(R.id.choice4_result);
        // Options map to slots by position; each becomes visible, joins choiceViews for
        // selectIndex, and gets a click handler carrying its own option and result icon.
        for (int j = 0; j < optionsBeans.size(); j++) {
            choiceViews.add(choiceView[j]);
            final Exercise.OptionsBean optionsBean = optionsBeans.get(j);
            final View view = choiceView[j];
            final ImageView resultView = choiceResultView[j];
            // If several options are marked correct, the last one is remembered.
            if (optionsBean.is_correct) {
                correctChoiceView = resultView;
            }
            choiceView[j].setVisibility(View.VISIBLE);
            choiceTextView[j].setText(Html.fromHtml(optionsBean.content));
            choiceView[j].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedChoice(optionsBean, view, resultView, 0);
                }
            });
        }
        // OTT users start on the first option so remote navigation has a focus target.
        if (activity.isOtt && shouldRequestFocus) {
            choiceView[0].requestFocus();
        }
        return layout;
    }

    /**
     * Two-button true/false style layout; the buttons themselves are TextViews, so showSelect
     * recolours their own text.
     */
    protected ViewGroup inflateJudgeAnswer(Exercise exercise) {
        List<Exercise.OptionsBean> optionsBeans = exercise.options;
        final ViewGroup layout = addExerciseView(R.layout.layout_wx_judge_answer);
        final TextView[] choiceView = new TextView[MAX_CHOICE];
        choiceView[0] = layout.findViewById(R.id.choice1);
        choiceView[1] = layout.findViewById(R.id.choice2);
        // Larger text for the two buttons on OTT screens.
        if (activity.isOtt) {
            choiceView[0].setTextSize(32);
            choiceView[1].setTextSize(32);
        }
        choiceViews.add(choiceView[0]);
        choiceViews.add(choiceView[1]);
        final ImageView[] choiceResultView = new ImageView[MAX_CHOICE];
        choiceResultView[0] = layout.findViewById(R.id.choice1_result);
        choiceResultView[1] = layout.findViewById(R.id.choice2_result);
        // Expects at most two options, since only two button and icon slots are looked up.
        for (int j = 0; j < optionsBeans.size(); j++) {
            final Exercise.OptionsBean optionsBean = optionsBeans.get(j);
            final View view = choiceView[j];
            final ImageView resultView = choiceResultView[j];
            if (optionsBean.is_correct) {
                correctChoiceView = resultView;
            }
            choiceView[j].setText(optionsBean.content);
            choiceView[j].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedChoice(optionsBean, view, resultView, 1);
                }
            });
        }
        if (activity.isOtt && shouldRequestFocus) {
            choiceView[0].requestFocus();
        }
        return layout;
    }

    /**
     * Picture option layout with four slots; the option content is an image source loaded into
     * each slot.
     */
    protected ViewGroup inflateImgAnswer(Exercise exercise) {
        List<Exercise.OptionsBean> optionsBeans = exercise.options;
        final ViewGroup layout = addExerciseView(R.layout.layout_wx_img_answer);
        final View[] choiceView = new View[MAX_CHOICE];
        final ImageView[] choiceImageView = new ImageView[MAX_CHOICE];
        final ImageView[] choiceResultView = new ImageView[MAX_CHOICE];
        choiceView[0] = layout.findViewById(R.id.choice1);
        choiceView[1] = layout.findViewById(R.id.choice2);
        choiceView[2] = layout.findViewById(R.id.choice3);
        choiceView[3] = layout.findViewById(R.id.choice4);
        choiceImageView[0] = layout.findViewById(R.id.choice_img1);
        choiceImageView[1] = layout.findViewById(R.id.choice_img2);
        choiceImageView[2] = layout.findViewById(R.id.choice_img3);
        choiceImageView[3] = layout.findViewById(R.id.choice_img4);
        choiceResultView[0] = layout.findViewById(R.id.choice1_result);
        choiceResultView[1] = layout.findViewById(R.id.choice2_result);
        choiceResultView[2] = layout.findViewById(R.id.choice3_result);
        choiceResultView[3] = layout.findViewById(R.id.choice4_result);
        // Same slot-by-position mapping as inflateTextAnswer, limited to four options.
        for (int j = 0; j < optionsBeans.size(); j++) {
            choiceViews.add(choiceView[j]);
            final Exercise.OptionsBean optionsBean = optionsBeans.get(j);
            final View view = choiceView[j];
            final ImageView resultView = choiceResultView[j];
            if (optionsBean.is_correct) {
                correctChoiceView = resultView;
            }
            choiceView[j].setVisibility(View.VISIBLE);
            Drawable d = getContext().getResources().getDrawable(R.drawable.wx_default_icon);
            // Image loading runs asynchronously; the default icon shows meanwhile and on failure.
            GlideUtil.loadImage(activity, optionsBean.content,
                    d, d, true, 1, choiceImageView[j]);
            choiceView[j].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedChoice(optionsBean, view, resultView, 2);
                }
            });
        }
        if (activity.isOtt && shouldRequestFocus) {
            choiceView[0].requestFocus();
        }
        return layout;
    }

    /**
     * 作答选择结果
     *
     * @param type 0：文字选择 1：文字判断 2：图片选择
     */
    protected void clickedChoice(Exercise.OptionsBean optionsBean, View choiceView,
                                 ImageView choiceResultView, int type) {
        // Only the first click of an exercise counts; later clicks on any option are ignored until
        // resetExercise.
        if (userClicked) {
            return;
        }
        userClicked = true;
        submitExercise(optionsBean.is_correct, optionsBean.content);
        // submitExercise has already been called with the option's correctness and content before
        // any visual feedback.
        if (optionsBean.is_correct) {
            activity.playSound("03热身PK-正确.mp3");
            choiceResultView.setImageResource(R.drawable.wx_exercise_right);
            choiceResultView.setVisibility(View.VISIBLE);
            // Type 0 and 1 also recolour the text with showSelect; the image options (type 2) only
            // change background, since their content is a picture.
            if (type == 0) {
                choiceView.setBackgroundResource(R.drawable.wx_choice_right_bg);
                showSelect(choiceView);
            } else if (type == 1) {
                choiceView.setBackgroundResource(R.drawable.wx_choice_right_bg2);
                showSelect(choiceView);
            } else {
                choiceView.setBackgroundResource(R.drawable.wx_choice_right_bg);
            }
        } else {
            activity.playSound("03热身PK-错误.mp3");
            choiceResultView.setImageResource(R.drawable.wx_exercise_wrong);
            choiceResultView.setVisibility(View.VISIBLE);
            if (type == 0) {
                choiceView.setBackgroundResource(R.drawable.wx_choice_wrong_bg);
                showSelect(choiceView);
            } else if (type == 1) {
                choiceView.setBackgroundResource(R.drawable.wx_choice_wrong_bg2);
                showSelect(choiceView);
            } else {
                choiceView.setBackgroundResource(R.drawable.wx_choice_wrong_bg);
            }
        }
        // The right or wrong icon scales in over 300 ms; only afterwards does the exercise count
        // as complete and the correct option get revealed through showCorrectChoice.
        AnimUtil.animScale(choiceResultView, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                exerciseCompleted();
                if (correctChoiceView != null) {
                    showCorrectChoice(correctChoiceView);
                }
            }
        });
    }

    /**
     * Hook for subclasses; it receives the correct option's result icon after a choice has been
     * animated, and does nothing here.
     */
    protected void showCorrectChoice(ImageView correctChoiceView) {

    }

    /**
     * Whitens the text of a selected option so it reads on the coloured background: a TextView
     * changes itself, a ViewGroup changes its direct children only, leaving ImageViews alone and
     * painting other children's backgrounds white.
     */
    protected void showSelect(View group) {
        if (group instanceof TextView) {
            ((TextView) group).setTextColor(Color.WHITE);
        } else if (group instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) group;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View view = viewGroup.getChildAt(i);
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(Color.WHITE);
                } else if (view instanceof ImageView) {
                } else {
                    view.setBackgroundColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Builds the recording panel for read-aloud exercises and wires play, submit and long-press
     * recording.
     */
    protected void inflateAudioScore(final Exercise exercise) {
        // On OTT with a scan_url, a QR-code panel is shown instead of the recording controls; none
        // of the audio score views are looked up on this path and the method returns early.
        if (activity.isOtt && !TextUtils.isEmpty(activity.scan_url)) {
            ViewGroup layout = addExerciseView(R.layout.layout_ott_qr_code);
            ImageView qrCode = layout.findViewById(R.id.iv_qr_code);
            GlideUtil.loadImage(activity, activity.scan_url, qrCode);
            scrollBottom = true;
            return;
        }
        // The views found here are exposed through the public getters for the classes that
        // evaluate the recording.
        ViewGroup layout = addExerciseView(R.layout.layout_wx_audio_score);
        audioScoreTipsView = layout.findViewById(R.id.audio_score_tips);
        audioScoreInfoView = layout.findViewById(R.id.audio_score_info);
        audioScoreBtn = layout.findViewById(R.id.audio_socre_btn);
        audioScoreVoiceLine = layout.findViewById(R.id.audio_score_voice_line);
        audioScorePlayView = layout.findViewById(R.id.audio_socre_play_bg);
        ImageView playImgView = layout.findViewById(R.id.audio_socre_play_img);
        try {
            audioScoreGif = new GifDrawable(getResources(), R.drawable.wx_audio_score_play);
            playImgView.setImageDrawable(audioScoreGif);
        } catch (Exception e) {
            e.printStackTrace();
            playImgView.setImageResource(R.drawable.wx_audio_score_play);
        }
        // The recording icon rests on its last frame, unlike the play icons which rest on frame 0;
        // playStateChange restores this same frame when playback stops.
        audioScoreGif.seekToFrame(audioScoreGif.getNumberOfFrames() - 1);
        audioScoreGif.stop();
        audioScoreResultView = layout.findViewById(R.id.audio_socre_result_bg);
        audioScoreResultTxtView = layout.findViewById(R.id.audio_socre_result_text);
        audioScoreSubmitView = layout.findViewById(R.id.audio_score_submit);
        audioScorePlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playAudioScore(exercise, evaluationIndex);
            }
        });
        audioScoreSubmitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAudioScore();
            }
        });
        // Starts false for each exercise; it becomes true either from the permission callback or,
        // when permission is already granted, from activity.audioPermission.
        hasPermission = false;
        // When permission is missing, a request is made and hasPermission flips to true only if
        // the callback reports it granted.
        if (!PermissionUtil.checkPermission(activity, Manifest.permission.RECORD_AUDIO)) {
            PermissionUtil.requestPermission(activity, new PermissionUtil.GrantedCallback() {
                @Override
                public void action() {
                    hasPermission = true;
                }
            }, new String[]{Manifest.permission.RECORD_AUDIO});
        } else {
            hasPermission = activity.audioPermission;
        }
        // Low storage disables recording with a warning, an initialised engine enables it, and
        // otherwise recording stays disabled while the engine starts (no text on OTT).
        if (activity.isSpaceNotEnough()) {
            audioScoreTipsView.setText("手机存储空间不足，为不影响评测，请及时清理");
            audioScoreBtn.setEnabled(false);
        } else if (activity.isEngineInited()) {
            audioScoreTipsView.setText("长按话筒，开始录音");
            audioScoreBtn.setEnabled(true);
        } else {
            audioScoreTipsView.setText(activity.isOtt ? "" : "引擎初始化中...");
            audioScoreBtn.setEnabled(false);
        }
        // Holding the button records and releasing it stops; without permission the press shows a
        // dialog and the release does nothing, so start and stop stay paired.
        audioScoreBtn.setLongPressCallback(new AudioScoreView.OnLongPressCallback() {
            @Override
            public void onLongPressStart() {
                if (!hasPermission) {
                    activity.showDialog("提示", "请检查录音权限是否开启，或是否有其它应用正在占用麦克风功能", "确定", null);
                    return;
                }
                startAudioScore(exercise);
            }

            @Override
            public void onLongPressStop() {
                if (!hasPermission) {
                    return;
                }
                stopAudioScore();
            }
        });
    }

    /**
     * Cache file named from the exercise id, e.g. id 42 gives audio_score_42.wav.
     */
    public File getAudioScoreFile(Exercise exercise) {
        return new File(FileUtil.getFileCacheDir(activity), "audio_score_" + exercise.id + ".wav");
    }

    /**
     * Per-attempt cache file, e.g. id 42 and index 1 give audio_score_42_1.wav.
     */
    public File getAudioScoreFileByIndex(Exercise exercise, int index) {
        return new File(FileUtil.getFileCacheDir(activity), "audio_score_" + exercise.id + "_" + index + ".wav");
    }

    /**
     * Plays the recording at index only if its file exists; a missing file plays nothing and
     * leaves the icon idle.
     */
    protected void playAudioScore(Exercise exercise, int index) {
        currentGif = audioScoreGif;
        File audioScoreFile = getAudioScoreFileByIndex(exercise, index);
        if (audioScoreFile.exists()) {
            playAudio(audioScoreFile.getAbsolutePath());
        }
    }

    /**
     * Hook for subclasses triggered by the submit view; empty here.
     */
    protected void submitAudioScore() {
    }

    /**
     * Setting isAudioScore blocks playAudio and playAudioList until stopAudioScore clears it; the
     * short vibration marks the start.
     */
    protected void startAudioScore(Exercise exercise) {
        isAudioScore = true;
        audioScoreTipsView.setText("松开手指，停止录音");
        activity.vibrator(50);
    }

    /**
     * The button is disabled while the result is computed; in this class only inflateAudioScore
     * enables it.
     */
    protected void stopAudioScore() {
        isAudioScore = false;
        audioScoreTipsView.setText("正在评测...");
        audioScoreBtn.setEnabled(false);
    }

    /**
     * Sort exercises choose their layout by sub_type; "回填" uses the text layout with the
     * partial-fill stub.
     */
    private void inflateQuestion2(Exercise exercise) {
        switch (exercise.sub_type) {
            case "文字":
                inflateTextSort(exercise, false);
                break;
            case "回填":
                inflateTextSort(exercise, true);
                break;
            case "图片":
                inflateImgSort(exercise);
                break;
        }
    }

    /**
     * Builds a text sort: buttons for the destination items and numbered slots the learner fills
     * in order; partFill picks which ViewStub is inflated.
     */
    protected ViewGroup inflateTextSort(final Exercise exercise, boolean partFill) {
        final ViewGroup layout = addExerciseView(R.layout.layout_wx_text_sort);
        // The middle spacer is re-anchored below whichever stub was inflated, so the rest of the
        // layout follows it.
        if (partFill) {
            ViewStub viewStub = layout.findViewById(R.id.part_stub);
            viewStub.inflate();
            View textSpace = layout.findViewById(R.id.space_middle);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) textSpace.getLayoutParams();
            lp.topToBottom = R.id.text_sort_part;
            textSpace.setLayoutParams(lp);
        } else {
            ViewStub viewStub = layout.findViewById(R.id.full_stub);
            viewStub.inflate();
            View textSpace = layout.findViewById(R.id.space_middle);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) textSpace.getLayoutParams();
            lp.topToBottom = R.id.text_sort_full;
            textSpace.setLayoutParams(lp);
        }
        final TextView titleView = layout.findViewById(R.id.question_title);
        titleView.setTextSize(activity.isOtt ? 25 : WxUtils.isTablet(activity) ? 20 : 16);
        ImageView referenceView = layout.findViewById(R.id.question_reference);
        View referenceSpace = layout.findViewById(R.id.question_reference_space);
        // Local arrays filled from the layout; sortTextViews shadows the field and is copied into
        // it near the end of the method.
        TextView[] sortIndexViews = new TextView[MAX_CHOICE];
        CheckedTextView[] sortTextViews = new CheckedTextView[MAX_CHOICE];
        TextView nextView = layout.findViewById(R.id.sort_next);
        final ImageView sortResultView = layout.findViewById(R.id.sort_result);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedSortNext(exercise, sortResultView);
            }
        });
        sortIndexViews[0] = layout.findViewById(R.id.sort_index1);
        sortIndexViews[1] = layout.findViewById(R.id.sort_index2);
        sortIndexViews[2] = layout.findViewById(R.id.sort_index3);
        sortIndexViews[3] = layout.findViewById(R.id.sort_index4);
        sortIndexViews[4] = layout.findViewById(R.id.sort_index5);
        sortIndexViews[5] = layout.findViewById(R.id.sort_index6);
        sortTextViews[0] = layout.findViewById(R.id.sort_content1);
        sortTextViews[1] = layout.findViewById(R.id.sort_content2);
        sortTextViews[2] = layout.findViewById(R.id.sort_content3);
        sortTextViews[3] = layout.findViewById(R.id.sort_content4);
        sortTextViews[4] = layout.findViewById(R.id.sort_content5);
        sortTextViews[5] = layout.findViewById(R.id.sort_content6);
        // Only the first source item's content_type decides whether the source items are audio or
        // text.
        boolean hasAudio = exercise.source_sequence.get(0).content_type.equals("语音");
        boolean hasReference = !TextUtils.isEmpty(exercise.question.reference);
        // The reference audio, when present, is queued first, before any item audio.
        if (hasReference) {
            audioList.add(exercise.question.reference);
        }
        // For several audio items each is preceded by a number clip, e.g. reference R and items a,
        // b, c give the queue R, N0, a, N1, b, N2, c; a single item gets no number clip, and empty
        // contents are skipped.
        if (hasAudio) {
            for (int i = 0; i < exercise.source_sequence.size(); i++) {
                // Only six number clips are used, matching the six slots.
                if (exercise.source_sequence.size() > 1 && i < 6) {
                    audioList.add(BaseActivity.NUM_AUDIO_FILE[i]);
                }
                if (!TextUtils.isEmpty(exercise.source_sequence.get(i).content)) {
                    audioList.add(exercise.source_sequence.get(i).content);
                }
            }
        } else {
            // Text sources become hint text in the slots; each index must stay below six because
            // only six slots exist.
            for (int i = 0; i < exercise.source_sequence.size(); i++) {
                Exercise.ContentBean contentBean = exercise.source_sequence.get(i);
                if (activity.isOtt) {
                    sortIndexViews[i].setTextSize(22);
                    sortTextViews[i].setTextSize(22);
                }
                sortTextViews[i].setHintText(contentBean.content);
            }
        }
        // The replay icon is shown when there is any audio to queue, reference or item audio.
        if (hasReference || hasAudio) {
            if (activity.isOtt) {
                int padding = Utils.dp2px(activity, 4);
                referenceView.setBackgroundResource(R.drawable.wx_circle_focus_bg);
                referenceView.setPadding(padding, padding, padding, padding);
                referenceView.setFocusable(true);
                if (shouldRequestFocus) {
                    referenceView.requestFocus();
                }
            }
            referenceView.setVisibility(View.VISIBLE);
            referenceSpace.setVisibility(View.VISIBLE);
            try {
                gifDrawable = new GifDrawable(getResources(), R.drawable.wx_interupt_audio_play);
                referenceView.setImageDrawable(gifDrawable);
            } catch (Exception e) {
                e.printStackTrace();
                referenceView.setImageResource(R.drawable.wx_interupt_audio_play);
            }
            GuideHelper.hideGuide();
            delayHandle(2000, new RxTimerUtil.IRxNext() {
                @Override
                public void onTick(Long number) {

                }

                @Override
                public void onFinish() {
                    try {
                        GuideHelper.showSpecialWxGuide(getActivity(), referenceView, GuideInfo.PLAY_AUDIO_AGAIN);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            gifDrawable.seekToFrame(0);
            gifDrawable.stop();
            referenceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playSortAudio();
                }
            });
            // Unlike inflateQuestion1, this path plays the queue at once without checking
            // nonautomaticPlay.
            playSortAudio();
        }
        CheckedTextView[] sortItems = new CheckedTextView[MAX_CHOICE];
        sortItems[0] = layout.findViewById(R.id.sort_choice1);
        sortItems[1] = layout.findViewById(R.id.sort_choice2);
        sortItems[2] = layout.findViewById(R.id.sort_choice3);
        sortItems[3] = layout.findViewById(R.id.sort_choice4);
        sortItems[4] = layout.findViewById(R.id.sort_choice5);
        sortItems[5] = layout.findViewById(R.id.sort_choice6);
        titleView.setText(exercise.question.text);
        // One slot per destination item, all empty at first.
        selectChoices = new Exercise.ContentBean[exercise.destination_sequence.size()];
        // Each destination item gets a button and a visible slot; the loop stops at six even if
        // more items exist.
        for (int i = 0; i < exercise.destination_sequence.size() && i < sortItems.length; i++) {
            final Exercise.ContentBean contentBean = exercise.destination_sequence.get(i);
            choiceViews.add(sortItems[i]);
            sortItems[i].setVisibility(View.VISIBLE);
            sortItems[i].setText(contentBean.content);
            sortItems[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickSortChoice((CheckedTextView) v, contentBean);
                }
            });
            // Slot display options are set on the CheckedTextView; the old-device flag is passed
            // through to it.
            sortTextViews[i].setDraw(true, true);
            sortTextViews[i].setOldDevice(activity.isOldDevice());
            sortIndexViews[i].setVisibility(View.VISIBLE);
            sortTextViews[i].setVisibility(View.VISIBLE);
            sortTextViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickTextSortView(v, exercise);
                }
            });
            if (activity.isOtt) {
                sortItems[i].setTextSize(22);
            }
        }
        // Stored so that the click, update and showAnswer methods can find the views after this
        // method returns.
        this.sortTextItems = sortItems;
        this.sortTextViews = sortTextViews;
        if (activity.isOtt && shouldRequestFocus) {
            sortItems[0].requestFocus();
        }
        // Draws the empty slots and highlights slot 0, the initial currentSortIndex.
        updateTextSortViews();
        return layout;
    }

    /**
     * Marks every item button as used and places each item in the slot named by its own index;
     * each index must be a valid slot number.
     */
    private void showCorrectTextChoice(Exercise exercise) {
        for (int i = 0; i < exercise.destination_sequence.size() && i < sortTextItems.length; i++) {
            Exercise.ContentBean contentBean = exercise.destination_sequence.get(i);
            sortTextItems[i].setChecked(true);
            sortTextItems[i].setAlpha(0.5f);
            // Placing by contentBean.index gives the correct order, since clickedSortNext treats
            // slot i as correct when it holds index i.
            selectChoices[contentBean.index] = contentBean;
        }
        updateTextSortViews();
    }

    /**
     * Grades the sort once; later presses of the next button are ignored until reset.
     */
    protected void clickedSortNext(Exercise exercise, ImageView sortResultView) {
        if (userClicked) {
            return;
        }
        userClicked = true;
        // Correct only if every slot is filled and slot i holds the item whose index is i.
        boolean is_correct = true;
        int[] sortAnswer = new int[selectChoices.length];
        for (int i = 0; i < selectChoices.length; i++) {
            sortAnswer[i] = selectChoices[i] == null ? -1 : selectChoices[i].index;
            if (selectChoices[i] == null || selectChoices[i].index != i) {
                is_correct = false;
            }
        }
        // The answer is a JSON array of item indices with -1 for empty slots, e.g. slots holding
        // indices 1, none, 2 give "[1,-1,2]" and count as wrong.
        String user_answer = new Gson().toJson(sortAnswer);
        submitExercise(is_correct, user_answer);
        if (is_correct) {
            activity.playSound("03热身PK-正确.mp3");
            sortResultView.setImageResource(R.drawable.wx_exercise_right);
            sortResultView.setVisibility(View.VISIBLE);
        } else {
            activity.playSound("03热身PK-错误.mp3");
            sortResultView.setImageResource(R.drawable.wx_exercise_wrong);
            sortResultView.setVisibility(View.VISIBLE);
        }
        // Completion is reported after the 300 ms scale-in of the result icon.
        AnimUtil.animScale(sortResultView, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                exerciseCompleted();
            }
        });
    }

    /**
     * The sort layouts reuse gifDrawable as their replay icon, so it becomes currentGif before the
     * queue plays.
     */
    private void playSortAudio() {
        currentGif = gifDrawable;
        playAudioList(audioList);
    }

    /**
     * Redraws the visible text slots from selectChoices: a filled slot shows its item, an empty
     * one shows nothing.
     */
    protected void updateTextSortViews() {
        if (sortTextViews == null)
            return;
        for (int i = 0; i < sortTextViews.length; i++) {
            if (sortTextViews[i].getVisibility() == View.VISIBLE) {
                if (selectChoices != null && selectChoices.length > i && selectChoices[i] != null) {
                    sortTextViews[i].setDisplayText(selectChoices[i].content);
                } else {
                    sortTextViews[i].setDisplayText(null);
                }
                // Only the slot at currentSortIndex is shown as checked, marking where the next
                // pick goes.
                sortTextViews[i].setChecked(i == currentSortIndex);
            }
        }
    }

    /**
     * Clicking a slot makes it the current slot and empties it, returning its item to the pool.
     */
    protected void clickTextSortView(View v, Exercise exercise) {
        for (int i = 0; i < sortTextViews.length; i++) {
            if (sortTextViews[i] == v) {
                currentSortIndex = i;
            }
        }
        // The slot found above (or the previous current slot if v matched none) is emptied.
        Exercise.ContentBean clickContent = selectChoices[currentSortIndex];
        selectChoices[currentSortIndex] = null;
        // The removed item's button is matched by index and made clickable again at full opacity.
        for (int i = 0; i < exercise.destination_sequence.size(); i++) {
            if (clickContent != null && exercise.destination_sequence.get(i).index == clickContent.index) {
                sortTextItems[i].setChecked(false);
                sortTextItems[i].setAlpha(1f);
            }
        }
        updateTextSortViews();
    }

    /**
     * Toggles an item button: a used item is removed from every slot, an unused one goes into the
     * current slot; in both cases focus then moves to the first empty slot.
     */
    protected void clickSortChoice(CheckedTextView v, Exercise.ContentBean contentBean) {
        if (v.isChecked()) {
            v.setChecked(false);
            v.setAlpha(1f);
            selectFocusItem(contentBean, false);
        } else {
            v.setChecked(true);
            v.setAlpha(0.5f);
            selectFocusItem(contentBean, true);
        }
        // E.g. with three slots and focus on 0, picking A gives [A, -, -] and focus 1, picking B
        // gives [A, B, -] and focus 2, and clicking A again gives [-, B, -] and focus 0.
        focusNextEmptyIndex();
        updateTextSortViews();
    }

    /**
     * Moves currentSortIndex to the first empty slot; if all slots are filled it stays where it
     * is.
     */
    private void focusNextEmptyIndex() {
        if (selectChoices == null)
            return;
        for (int i = 0; i < selectChoices.length; i++) {
            if (selectChoices[i] == null) {
                currentSortIndex = i;
                break;
            }
        }
    }

    /**
     * Items are compared by reference, so the same ContentBean instance can sit in at most one
     * slot after a select.
     */
    private void selectFocusItem(Exercise.ContentBean contentBean, boolean select) {
        if (selectChoices == null)
            return;
        // Selecting writes the item into the current slot and removes any copy of it from other
        // slots, so a picked item moves rather than duplicates.
        if (select) {
            for (int i = 0; i < selectChoices.length; i++) {
                if (i == currentSortIndex) {
                    selectChoices[i] = contentBean;
                } else if (selectChoices[i] == contentBean) {
                    selectChoices[i] = null;
                }
            }
        } else {
            // Deselecting clears every slot holding this item.
            for (int i = 0; i < selectChoices.length; i++) {
                if (selectChoices[i] == contentBean) {
                    selectChoices[i] = null;
                }
            }
        }
    }

    /**
     * Builds an image sort; OTT devices get their own layout, and other devices pick a layout and
     * side padding from the number of destination items.
     */
    protected ViewGroup inflateImgSort(final Exercise exercise) {
        final ViewGroup layout;
        // The OTT path returns its own layout and skips everything below, including the padding
        // choice.
        if (activity.isOtt) {
            return inflateImgSortOtt(exercise);
        } else {
            int maxTextLength = 15;
            int sidePadding;
            // Three items use 40 dp padding on tablets (30 dp elsewhere); two items use 75 dp (50
            // dp); other counts up to four depend on the source text length.
            if (exercise.destination_sequence.size() <= 4) {
                if (exercise.destination_sequence.size() == 3) {
                    layout = addExerciseView(R.layout.layout_wx_img_sort);
                    if (Utils.isTablet(activity)) {
                        sidePadding = Utils.dp2px(activity, 40f);
                    } else {
                        sidePadding = Utils.dp2px(activity, 30f);
                    }
                } else if (exercise.destination_sequence.size() == 2) {
                    sidePadding = Utils.isTablet(activity) ? Utils.dp2px(activity, 75f) : Utils.dp2px(activity, 50f);
                    layout = addExerciseView(R.layout.layout_wx_img_sort);
                } else {
                    // If any source text has 15 or more characters, the third layout with 75 dp
                    // padding (50 dp) is used; shorter texts use the default layout with 20 dp (15
                    // dp).
                    boolean beyond = beyondMaxLength(exercise.source_sequence, maxTextLength);
                    if (beyond) {
                        layout = addExerciseView(R.layout.layout_wx_img_sort3);
                        if (Utils.isTablet(activity)) {
                            sidePadding = Utils.dp2px(activity, 75f);
                        } else {
                            sidePadding = Utils.dp2px(activity, 50f);
                        }
                    } else {
                        sidePadding = Utils.isTablet(activity) ? Utils.dp2px(activity, 20f) : Utils.dp2px(activity, 15f);
                        layout = addExerciseView(R.layout.layout_wx_img_sort);
                    }
                }
            } else {
                // Five or six items use the second layout with 40 dp padding on tablets (30 dp
                // elsewhere).
                layout = addExerciseView(R.layout.layout_wx_img_sort2);
                if (Utils.isTablet(activity)) {
                    sidePadding = Utils.dp2px(activity, 40f);
                } else {
                    sidePadding = Utils.dp2px(activity, 30f);
                }
            }
            TextView titleView = layout.findViewById(R.id.question_title);
            ImageView referenceView = layout.findViewById(R.id.question_reference);
            View referenceSpace = layout.findViewById(R.id.question_reference_space);
            TextView[] choiceIndexView = new TextView[MAX_CHOICE];
            ImageView[] sortImageViews = new ImageView[MAX_CHOICE];
            TextView nextView = layout.findViewById(R.id.sort_next);
            final ImageView sortResultView = layout.findViewById(R.id.sort_result);
            nextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedSortNext(exercise, sortResultView);
                }
            });
            choiceIndexView[0] = layout.findViewById(R.id.sort_text1);
            choiceIndexView[1] = layout.findViewById(R.id.sort_text2);
            choiceIndexView[2] = layout.findViewById(R.id.sort_text3);
            choiceIndexView[3] = layout.findViewById(R.id.sort_text4);
            choiceIndexView[4] = layout.findViewById(R.id.sort_text5);
            choiceIndexView[5] = layout.findViewById(R.id.sort_text6);
            sortImageViews[0] = layout.findViewById(R.id.sort_content1);
            sortImageViews[1] = layout.findViewById(R.id.sort_content2);
            sortImageViews[2] = layout.findViewById(R.id.sort_content3);
            sortImageViews[3] = layout.findViewById(R.id.sort_content4);
            sortImageViews[4] = layout.findViewById(R.id.sort_content5);
            sortImageViews[5] = layout.findViewById(R.id.sort_content6);
            LinearLayout firstTextLayout = layout.findViewById(R.id.first_text_line_layout);
            LinearLayout secondTextLayout = layout.findViewById(R.id.second_text_line_layout);
            firstTextLayout.setPadding(sidePadding, 0, sidePadding, 0);
            // Some of these layouts have no second text line, so this view may be absent.
            if (secondTextLayout != null) {
                secondTextLayout.setPadding(sidePadding, 0, sidePadding, 0);
            }
            // Same audio queue rule as inflateTextSort, except that question.reference is not
            // queued here; only item audio gets its label shown.
            boolean hasAudio = exercise.source_sequence.get(0).content_type.equals("语音");
            // Each index view becomes visible only for an audio item with non-empty content.
            if (hasAudio) {
                for (int i = 0; i < exercise.source_sequence.size(); i++) {
                    if (exercise.source_sequence.size() > 1 && i < 6) {
                        audioList.add(BaseActivity.NUM_AUDIO_FILE[i]);
                    }
                    if (!TextUtils.isEmpty(exercise.source_sequence.get(i).content)) {
                        audioList.add(exercise.source_sequence.get(i).content);
                        choiceIndexView[i].setVisibility(View.VISIBLE);
                    }
                }
                if (activity.isOtt) {
                    referenceView.setBackgroundResource(R.drawable.wx_circle_focus_bg);
                    int padding = Utils.dp2px(activity, 4);
                    referenceView.setPadding(padding, padding, padding, padding);
                    referenceView.setFocusable(true);
                    if (shouldRequestFocus) {
                        referenceView.requestFocus();
                    }
                }
                referenceView.setVisibility(View.VISIBLE);
                referenceSpace.setVisibility(View.VISIBLE);
                try {
                    gifDrawable = new GifDrawable(getResources(), R.drawable.wx_interupt_audio_play);
                    referenceView.setImageDrawable(gifDrawable);
                } catch (Exception e) {
                    e.printStackTrace();
                    referenceView.setImageResource(R.drawable.wx_interupt_audio_play);
                }
                GuideHelper.hideGuide();
                delayHandle(2000, new RxTimerUtil.IRxNext() {
                    @Override
                    public void onTick(Long number) {

                    }

                    @Override
                    public void onFinish() {
                        try {
                            GuideHelper.showSpecialWxGuide(getActivity(), referenceView, GuideInfo.PLAY_AUDIO_AGAIN);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                gifDrawable.seekToFrame(0);
                gifDrawable.stop();
                referenceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playSortAudio();
                    }
                });
                playSortAudio();
            } else {
                // Text sources are written into the index labels instead of being played.
                for (int i = 0; i < exercise.source_sequence.size(); i++) {
                    Exercise.ContentBean contentBean = exercise.source_sequence.get(i);
                    choiceIndexView[i].setText(contentBean.content);
                    choiceIndexView[i].setVisibility(View.VISIBLE);
                }
            }
            CheckedImageView[] sortItems = new CheckedImageView[MAX_CHOICE];
            sortItems[0] = layout.findViewById(R.id.sort_choice1);
            sortItems[1] = layout.findViewById(R.id.sort_choice2);
            sortItems[2] = layout.findViewById(R.id.sort_choice3);
            sortItems[3] = layout.findViewById(R.id.sort_choice4);
            sortItems[4] = layout.findViewById(R.id.sort_choice5);
            sortItems[5] = layout.findViewById(R.id.sort_choice6);
            titleView.setText(exercise.question.text);
            // One slot per destination item, all empty at first.
            selectChoices = new Exercise.ContentBean[exercise.destination_sequence.size()];
            // With two or fewer items the third item view is removed from layout; with more than
            // four, items five and six are made invisible so they keep their space until the loop
            // below shows the ones in use.
            if (exercise.destination_sequence.size() <= 2) {
                sortItems[2].setVisibility(View.GONE);
            } else if (exercise.destination_sequence.size() > 4) {
                sortItems[4].setVisibility(View.INVISIBLE);
                sortItems[5].setVisibility(View.INVISIBLE);
            }
            // Each destination item's image is loaded into its button, and its slot is shown and
            // wired to clickImageSortView.
            for (int i = 0; i < exercise.destination_sequence.size() && i < sortItems.length; i++) {
                choiceViews.add(sortItems[i]);
                final Exercise.ContentBean contentBean = exercise.destination_sequence.get(i);
                sortItems[i].setVisibility(View.VISIBLE);
                Drawable d = getContext().getResources().getDrawable(R.drawable.wx_default_icon);
                GlideUtil.loadImage(activity, contentBean.content,
                        d, d, true, 1, sortItems[i]);
                sortItems[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickSortChoice((CheckedImageView) v, contentBean);
                    }
                });

                sortImageViews[i].setVisibility(View.VISIBLE);
                sortImageViews[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickImageSortView(v, exercise);
                    }
                });
            }
            // Stored so the click, update and showAnswer methods can reach the views later.
            this.sortImageItems = sortItems;
            this.sortImageViews = sortImageViews;
            updateImageSortViews();
        }
        return layout;
    }

    /**
     * OTT image sort; the label size and box ratio scale with the number of destination items.
     */
    private ViewGroup inflateImgSortOtt(final Exercise exercise) {
        // Labels shrink by one sp per item, e.g. four items give 18 sp and six give 16 sp.
        int textSize = 22 - exercise.destination_sequence.size();
        final ViewGroup layout = addExerciseView(R.layout.layout_wx_img_sort_ott);
        View sortView = layout.findViewById(R.id.layout1);
        TextView titleView = layout.findViewById(R.id.question_title);
        ImageView referenceView = layout.findViewById(R.id.question_reference);
        View referenceSpace = layout.findViewById(R.id.question_reference_space);
        TextView[] choiceIndexView = new TextView[MAX_CHOICE];
        ImageView[] sortImageViews = new ImageView[MAX_CHOICE];
        TextView nextView = layout.findViewById(R.id.sort_next);
        final ImageView sortResultView = layout.findViewById(R.id.sort_result);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedSortNext(exercise, sortResultView);
            }
        });
        choiceIndexView[0] = layout.findViewById(R.id.sort_text1);
        choiceIndexView[1] = layout.findViewById(R.id.sort_text2);
        choiceIndexView[2] = layout.findViewById(R.id.sort_text3);
        choiceIndexView[3] = layout.findViewById(R.id.sort_text4);
        choiceIndexView[4] = layout.findViewById(R.id.sort_text5);
        choiceIndexView[5] = layout.findViewById(R.id.sort_text6);
        sortImageViews[0] = layout.findViewById(R.id.sort_content1);
        sortImageViews[1] = layout.findViewById(R.id.sort_content2);
        sortImageViews[2] = layout.findViewById(R.id.sort_content3);
        sortImageViews[3] = layout.findViewById(R.id.sort_content4);
        sortImageViews[4] = layout.findViewById(R.id.sort_content5);
        sortImageViews[5] = layout.findViewById(R.id.sort_content6);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) sortView.getLayoutParams();
        // The sort area is 9:1 for six or more items and 7:1 otherwise.
        lp.dimensionRatio = WxUtils.format("%d:1", exercise.destination_sequence.size() >= 6 ? 9 : 7);
        sortView.setLayoutParams(lp);
        // Same audio queue rule as the non-OTT image sort, without question.reference.
        boolean hasAudio = exercise.source_sequence.get(0).content_type.equals("语音");
        if (hasAudio) {
            for (int i = 0; i < exercise.source_sequence.size(); i++) {
                if (exercise.source_sequence.size() > 1 && i < 6) {
                    audioList.add(BaseActivity.NUM_AUDIO_FILE[i]);
                }
                if (!TextUtils.isEmpty(exercise.source_sequence.get(i).content)) {
                    audioList.add(exercise.source_sequence.get(i).content);
                    choiceIndexView[i].setVisibility(View.VISIBLE);
                }
            }
            if (activity.isOtt) {
                referenceView.setBackgroundResource(R.drawable.wx_circle_focus_bg);
                int padding = Utils.dp2px(activity, 4);
                referenceView.setPadding(padding, padding, padding, padding);
                referenceView.setFocusable(true);
                if (shouldRequestFocus) {
                    referenceView.requestFocus();
                }
            }
            referenceView.setVisibility(View.VISIBLE);
            referenceSpace.setVisibility(View.VISIBLE);
            try {
                gifDrawable = new GifDrawable(getResources(), R.drawable.wx_interupt_audio_play);
                referenceView.setImageDrawable(gifDrawable);
            } catch (Exception e) {
                e.printStackTrace();
                referenceView.setImageResource(R.drawable.wx_interupt_audio_play);
            }
            GuideHelper.hideGuide();
            delayHandle(2000, new RxTimerUtil.IRxNext() {
                @Override
                public void onTick(Long number) {

                }

                @Override
                public void onFinish() {
                    try {
                        GuideHelper.showSpecialWxGuide(getActivity(), referenceView, GuideInfo.PLAY_AUDIO_AGAIN);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            gifDrawable.seekToFrame(0);
            gifDrawable.stop();
            referenceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playSortAudio();
                }
            });
            playSortAudio();
        } else {
            // Text labels use the size computed from the item count.
            for (int i = 0; i < exercise.source_sequence.size(); i++) {
                Exercise.ContentBean contentBean = exercise.source_sequence.get(i);
                choiceIndexView[i].setText(contentBean.content);
                choiceIndexView[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                choiceIndexView[i].setVisibility(View.VISIBLE);
            }
        }
        CheckedImageView[] sortItems = new CheckedImageView[MAX_CHOICE];
        sortItems[0] = layout.findViewById(R.id.sort_choice1);
        sortItems[1] = layout.findViewById(R.id.sort_choice2);
        sortItems[2] = layout.findViewById(R.id.sort_choice3);
        sortItems[3] = layout.findViewById(R.id.sort_choice4);
        sortItems[4] = layout.findViewById(R.id.sort_choice5);
        sortItems[5] = layout.findViewById(R.id.sort_choice6);
        titleView.setText(exercise.question.text);
        // One empty slot per destination item, filled by the same click handlers as the non-OTT
        // layout.
        selectChoices = new Exercise.ContentBean[exercise.destination_sequence.size()];
        for (int i = 0; i < exercise.destination_sequence.size() && i < sortItems.length; i++) {
            choiceViews.add(sortItems[i]);
            final Exercise.ContentBean contentBean = exercise.destination_sequence.get(i);
            sortItems[i].setVisibility(View.VISIBLE);
            Drawable d = getContext().getResources().getDrawable(R.drawable.wx_default_icon);
            GlideUtil.loadImage(activity, contentBean.content,
                    d, d, true, 1, sortItems[i]);
            sortItems[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickSortChoice((CheckedImageView) v, contentBean);
                }
            });

            sortImageViews[i].setVisibility(View.VISIBLE);
            sortImageViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickImageSortView(v, exercise);
                }
            });
        }
        this.sortImageItems = sortItems;
        this.sortImageViews = sortImageViews;
        // OTT users start on the first image item.
        if (activity.isOtt && shouldRequestFocus) {
            sortImageItems[0].requestFocus();
        }
        updateImageSortViews();
        return layout;
    }

    /**
     * True as soon as one content has maxTextLength or more characters, e.g. a 15-character text
     * with a limit of 15; each checked length is logged.
     */
    private boolean beyondMaxLength(List<Exercise.ContentBean> contents, int maxTextLength) {
        for (int i = 0; i < contents.size(); i++) {
            LoggerUtil.i("zkx content.length =  " + contents.get(i).content.length());
            if (contents.get(i).content.length() >= maxTextLength) {
                return true;
            }
        }
        return false;
    }

    /**
     * Image counterpart of showCorrectTextChoice: marks every button used and places each item in
     * the slot equal to its index.
     */
    private void showCorrectImgChoice(Exercise exercise) {
        for (int i = 0; i < exercise.destination_sequence.size() && i < sortImageItems.length; i++) {
            Exercise.ContentBean contentBean = exercise.destination_sequence.get(i);
            sortImageItems[i].setChecked(true);
            sortImageItems[i].setAlpha(0.5f);
            selectChoices[contentBean.index] = contentBean;
        }
        updateImageSortViews();
    }

    /**
     * Redraws the image slots from selectChoices and marks currentSortIndex with the selected
     * background.
     */
    protected void updateImageSortViews() {
        if (sortImageViews == null)
            return;
        LoggerUtil.i("sortImageViews 长度 :" + sortImageViews.length);
        for (int i = 0; i < sortImageViews.length; i++) {
            if (sortImageViews[i] == null)
                continue;
            // A visible slot with an item loads its image; hidden or empty slots are cleared.
            if (sortImageViews[i].getVisibility() == View.VISIBLE && selectChoices != null && selectChoices[i] != null) {
                GlideUtil.loadImage(activity, selectChoices[i].content,
                        0, 0, false, 1, sortImageViews[i]);
            } else {
                sortImageViews[i].setImageDrawable(null);
            }
            // The background is updated on every slot, visible or not, so exactly one slot index
            // carries the select background.
            if (i == currentSortIndex) {
                sortImageViews[i].setBackgroundResource(R.drawable.wx_sort_img_select_bg);
            } else {
                sortImageViews[i].setBackgroundResource(R.drawable.wx_sort_img_normal_bg);
            }
        }
    }

    /**
     * Clicking an image slot makes it current, empties it, and re-enables the matching item
     * button.
     */
    protected void clickImageSortView(View v, Exercise exercise) {
        Exercise.ContentBean clickContent = null;
        for (int i = 0; i < sortImageViews.length; i++) {
            if (sortImageViews[i] == v) {
                currentSortIndex = i;
                clickContent = selectChoices[i];
                selectChoices[i] = null;
            }
        }
        // Matches the removed item's button by index.
        for (int i = 0; i < exercise.destination_sequence.size(); i++) {
            if (clickContent != null && exercise.destination_sequence.get(i).index == clickContent.index) {
                sortImageItems[i].setChecked(false);
                sortImageItems[i].setAlpha(1f);
            }
        }
        updateImageSortViews();
    }

    /**
     * Image counterpart of the text clickSortChoice; the selection logic is the same and only the
     * refresh targets image slots.
     */
    protected void clickSortChoice(CheckedImageView v, Exercise.ContentBean contentBean) {
        if (v.isChecked()) {
            v.setChecked(false);
            v.setAlpha(1f);
            selectFocusItem(contentBean, false);
        } else {
            v.setChecked(true);
            v.setAlpha(0.5f);
            selectFocusItem(contentBean, true);
        }
        focusNextEmptyIndex();
        updateImageSortViews();
    }

    /**
     * "字母" and "文字" share the letter keyboard and differ only in the spell flag; "数字" uses the
     * number keypad.
     */
    private void inflateInput(Exercise exercise) {
        switch (exercise.sub_type) {
            case "字母":
                inflateTextInput(exercise, true);
                break;
            case "文字":
                inflateTextInput(exercise, false);
                break;
            case "数字":
                inflateMathInput(exercise);
                break;
        }
    }

    /**
     * Fill-in with the letter keyboard; spell is passed to TextInputView.setText together with the
     * text to fill.
     */
    protected void inflateTextInput(final Exercise exercise, boolean spell) {
        final ViewGroup layout = addExerciseView(R.layout.layout_wx_input2);
        textInputView = layout.findViewById(R.id.question_text_input);
        textInputView.setOtt(activity.isOtt);
        final ImageView resultView = layout.findViewById(R.id.input_result);
        // input is preferred; a text attachment is used only when input is empty, which matches
        // inflateQuestion1 hiding that attachment in the header.
        if (!TextUtils.isEmpty(exercise.question.input)) {
            LoggerUtil.d("textInputView input: " + exercise.question.input);
            textInputView.setText(exercise.question.input, spell);
        } else if (!TextUtils.isEmpty(exercise.question.attach)
                && exercise.question.attach_type.equals("文字")) {
            LoggerUtil.d("textInputView attach: " + exercise.question.attach);
            textInputView.setText(exercise.question.attach, spell);
        }
        // The keyboard is queued after the input view so it appears below it.
        inflateKeyboard(resultView);
    }

    /**
     * Builds or reuses the letter keyboard and wires its keys to the current textInputView.
     */
    protected void inflateKeyboard(final ImageView resultView) {
        // The keyboard layout is inflated once and kept across resets; later exercises queue the
        // same layout again and rebind its listeners.
        if (keyboardView == null) {
            keyboardView = addExerciseView(R.layout.layout_wx_input2_keyboard);
        } else {
            viewsToAdd.add(keyboardView);
        }
        ViewGroup layout = keyboardView;
        TextView nextView = layout.findViewById(R.id.input_next);
        // Key order matches CHARS and CHARS_UPPER, so the array index of a key is the index of its
        // character.
        final TextView[] keyView = {
                layout.findViewById(R.id.key_q),
                layout.findViewById(R.id.key_w),
                layout.findViewById(R.id.key_e),
                layout.findViewById(R.id.key_r),
                layout.findViewById(R.id.key_t),
                layout.findViewById(R.id.key_y),
                layout.findViewById(R.id.key_u),
                layout.findViewById(R.id.key_i),
                layout.findViewById(R.id.key_o),
                layout.findViewById(R.id.key_p),
                layout.findViewById(R.id.key_a),
                layout.findViewById(R.id.key_s),
                layout.findViewById(R.id.key_d),
                layout.findViewById(R.id.key_f),
                layout.findViewById(R.id.key_g),
                layout.findViewById(R.id.key_h),
                layout.findViewById(R.id.key_j),
                layout.findViewById(R.id.key_k),
                layout.findViewById(R.id.key_l),
                layout.findViewById(R.id.key_z),
                layout.findViewById(R.id.key_x),
                layout.findViewById(R.id.key_c),
                layout.findViewById(R.id.key_v),
                layout.findViewById(R.id.key_b),
                layout.findViewById(R.id.key_n),
                layout.findViewById(R.id.key_m),
                layout.findViewById(R.id.key_quot),
                layout.findViewById(R.id.key_dash),
                layout.findViewById(R.id.key_space),
        };
        final CheckedImageView capsView = layout.findViewById(R.id.key_caps);
        TextView delView = layout.findViewById(R.id.key_del);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedTextInputNext(resultView);
            }
        });
        // Each key types the character at its index in the table picked by the caps state, e.g.
        // index 0 types q, or Q with caps checked.
        for (int i = 0; i < keyView.length; i++) {
            final int index = i;
            keyView[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.playSound("键盘按键.ogg");
                    // textInputView is read at click time, so a reused keyboard types into the
                    // current exercise's input view.
                    textInputView.input(capsView.isChecked() ? CHARS_UPPER[index] : CHARS[index]);
                }
            });
        }
        // OTT focus starts on index 14, the g key in the middle row.
        if (activity.isOtt && shouldRequestFocus) {
            keyView[14].requestFocus();
        }
        // Caps toggles its own checked state and relabels every key to match.
        capsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playSound("键盘按键.ogg");
                capsView.setChecked(!capsView.isChecked());
                changeKeyboard(capsView.isChecked(), keyView);
            }
        });
        delView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playSound("键盘按键.ogg");
                textInputView.delete();
            }
        });
    }

    /**
     * Relabels the keys for the chosen case; keyView must have at least CHARS.length entries.
     */
    private void changeKeyboard(boolean uppercase, TextView[] keyView) {
        for (int i = 0; i < CHARS.length; i++) {
            keyView[i].setText(String.valueOf(uppercase ? CHARS_UPPER[i] : CHARS[i]));
        }
    }

    /**
     * Grades the text input once: shows the icon, submits the typed text, and completes after the
     * 300 ms animation.
     */
    protected void clickedTextInputNext(ImageView resultView) {
        if (userClicked) {
            return;
        }
        userClicked = true;
        // The check is done by TextInputView, which holds the expected text set in
        // inflateTextInput.
        boolean is_correct = textInputView.checkCorrect();
        if (is_correct) {
            activity.playSound("03热身PK-正确.mp3");
            resultView.setImageResource(R.drawable.wx_exercise_right);
        } else {
            activity.playSound("03热身PK-错误.mp3");
            resultView.setImageResource(R.drawable.wx_exercise_wrong);
        }
        resultView.setVisibility(View.VISIBLE);
        String user_answer = textInputView.getInputText();
        submitExercise(is_correct, user_answer);
        AnimUtil.animScale(resultView, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                exerciseCompleted();
            }
        });
    }

    /**
     * Fill-in with the number keypad; key i for i below ten types DIGITS[i], key 10 types a dot
     * and key 11 deletes.
     */
    protected ViewGroup inflateMathInput(final Exercise exercise) {
        final ViewGroup layout = addExerciseView(R.layout.layout_wx_input1);
        mathView = layout.findViewById(R.id.question_math_input);
        final ImageView resultView = layout.findViewById(R.id.input_result);
        final TextView[] keyView = {
                layout.findViewById(R.id.key_0),
                layout.findViewById(R.id.key_1),
                layout.findViewById(R.id.key_2),
                layout.findViewById(R.id.key_3),
                layout.findViewById(R.id.key_4),
                layout.findViewById(R.id.key_5),
                layout.findViewById(R.id.key_6),
                layout.findViewById(R.id.key_7),
                layout.findViewById(R.id.key_8),
                layout.findViewById(R.id.key_9),
                layout.findViewById(R.id.key_dot),
                layout.findViewById(R.id.key_del),
        };
        TextView nextView = layout.findViewById(R.id.input_next);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playSound("键盘按键.ogg");
                clickedMathInputNext(resultView);
            }
        });
        // As with the letter keyboard, input is preferred and a text attachment is the fallback;
        // the math view stays hidden if neither exists.
        if (!TextUtils.isEmpty(exercise.question.input)) {
            LoggerUtil.d("mathView input: " + exercise.question.input);
            mathView.setText(exercise.question.input);
            mathView.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(exercise.question.attach)
                && exercise.question.attach_type.equals("文字")) {
            LoggerUtil.d("mathView attach: " + exercise.question.attach);
            mathView.setText(exercise.question.attach);
            mathView.setVisibility(View.VISIBLE);
        }
        // Keys 1 to 9 are added to choiceViews here and key 0 after the loop, so selectIndex(0)
        // presses 1, selectIndex(8) presses 9 and selectIndex(9) presses 0; dot and delete are not
        // addressable.
        for (int i = 0; i < 12; i++) {
            // Key 0 is skipped here so that it lands after 9 in choiceViews.
            if (i > 0 && i < 10) {
                choiceViews.add(keyView[i]);
            }
            if (i == 10) {
                keyView[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.playSound("键盘按键.ogg");
                        mathView.input('.');
                    }
                });
            } else if (i == 11) {
                keyView[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.playSound("键盘按键.ogg");
                        mathView.delete();
                    }
                });
            } else {
                final int index = i;
                keyView[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.playSound("键盘按键.ogg");
                        mathView.input(DIGITS[index]);
                    }
                });
            }
        }

        if (activity.isOtt && shouldRequestFocus) {
            keyView[6].requestFocus();
        }
        // Appended last so the list order matches the keypad reading order 1 to 9 then 0.
        choiceViews.add(keyView[0]);
        return layout;
    }

    /**
     * Grades the number input once; unlike the text path, the answer is submitted before the icon
     * is shown.
     */
    protected void clickedMathInputNext(ImageView resultView) {
        if (userClicked) {
            return;
        }
        userClicked = true;
        String user_answer = mathView.getInputText();
        boolean is_correct = mathView.checkCorrect();
        submitExercise(is_correct, user_answer);
        if (is_correct) {
            activity.playSound("03热身PK-正确.mp3");
            resultView.setImageResource(R.drawable.wx_exercise_right);
        } else {
            activity.playSound("03热身PK-错误.mp3");
            resultView.setImageResource(R.drawable.wx_exercise_wrong);
        }
        resultView.setVisibility(View.VISIBLE);
        AnimUtil.animScale(resultView, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                exerciseCompleted();
            }
        });
    }

    /**
     * Plays one source unless the fragment is detached, a recording is running or the activity is
     * paused; in those cases the request is dropped, not queued.
     */
    public void playAudio(String url) {
        if (activity != null && !isAudioScore && !activity.isPaused) {
            LoggerUtil.d("playAudio: " + url);
            // A cached local copy is preferred; otherwise the string is parsed as a URI and
            // streamed.
            File file = FileUtil.getCachedFile(activity, url);
            activity.getExoUtil().play(file.exists() ? Uri.fromFile(file) : Uri.parse(url));
        }
    }

    /**
     * Plays the whole queue as one sequence, each entry resolved to a cached file or its URI; an
     * empty queue plays nothing.
     */
    private void playAudioList(List<String> urls) {
        if (activity != null && !isAudioScore && !activity.isPaused && !urls.isEmpty()) {
            Uri[] uris = new Uri[urls.size()];
            for (int i = 0; i < uris.length; i++) {
                String url = urls.get(i);
                LoggerUtil.d("playAudioList: " + url);
                File file = FileUtil.getCachedFile(activity, url);
                uris[i] = file.exists() ? Uri.fromFile(file) : Uri.parse(url);
            }
            activity.getExoUtil().play(uris);
        }
    }

    /**
     * Keeps the current GIF icon in step with the player: it animates only while the player is
     * ready and playing, and otherwise stops and rewinds.
     */
    @Override
    public void playStateChange(boolean playWhenReady, int playbackState) {
        super.playStateChange(playWhenReady, playbackState);
        // 3：播放器已就绪
        if (playbackState == ExoUtil.STATE_READY && playWhenReady) {
            // currentGif is null until something is played, so player events before that change no
            // icon.
            if (currentGif != null) {
                currentGif.start();
            }
        } else {
            // Any state other than ready-and-playing, such as buffering, paused or ended, stops
            // the icon.
            if (currentGif != null) {
                currentGif.stop();
                // The recording icon idles on its last frame, matching inflateAudioScore; every
                // other icon idles on frame 0.
                if (currentGif == audioScoreGif) {
                    currentGif.seekToFrame(currentGif.getNumberOfFrames() - 1);
                } else {
                    currentGif.seekToFrame(0);
                }
            }
        }
    }

    /**
     * Focuses and clicks the choiceViews entry at selectIndex, so the click runs the same handler
     * as a touch.
     */
    public void selectIndex(int selectIndex) {
        // Indexes at or beyond the list size, negative indexes and null entries are ignored.
        if (choiceViews.size() > 0 && selectIndex < choiceViews.size()) {
            if (selectIndex < 0 || choiceViews.get(selectIndex) == null) {
                return;
            }
            choiceViews.get(selectIndex).requestFocus();
            choiceViews.get(selectIndex).performClick();
        }
    }
}
