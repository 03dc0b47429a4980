/*
 * Builds, grades and animates exercise panels inside a fragment, covering the choice, read-aloud,
 * fill-in and ordering types that arrive as an Exercise. parseCurrentExercise is the entry point.
 * It makes the add*View helpers collect freshly inflated panels in viewsToAdd, then replaces the
 * children of exerciseLayout with them, sliding old panels out and new ones in unless the device
 * is old. Click handlers share per-exercise state (userClicked, selectChoices, currentSortIndex,
 * currentGif, choiceViews), and resetExercise clears it between exercises. Grading results go to
 * empty hooks (submitExercise, exerciseCompleted, showCorrectChoice, finishInflate,
 * submitAudioScore) for subclasses. Audio plays through the activity's ExoUtil, and
 * playStateChange starts or rewinds whichever GIF icon is current.
 */
package com.valletix.wangxiao_plugin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.carlos.voiceline.mylibrary.VoiceLineView;
import com.google.gson.Gson;
import com.valletix.wangxiao_base.LabelView;
import com.valletix.wangxiao_plugin.view.CheckedTextView;
import com.valletix.wangxiao_plugin.view.CheckedTextViewNew;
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

/**
 * Abstract base for exercise fragments. Subclasses supply the layout through setExerciseLayout,
 * call resetExercise and parseCurrentExercise per exercise, and override the empty hooks to react
 * to answers.
 */
public abstract class BaseExerciseFragmentNew extends PluginFragment {
    /**
     * Number of slots in the ordering layouts. The slot and chip arrays are sized by it, and
     * visibility loops run over exactly this many views.
     */
    private static final int MAX_CHOICE = 6;
    /**
     * Labels and input characters for the letter keyboard, in the same order as the keyView array
     * in inflateKeyboard. Key i types CHARS[i]. The last three entries are apostrophe, dash and
     * space.
     */
    private static final char[] CHARS = new char[]{'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '\'', '-', ' '};
    /**
     * Upper-case twin of CHARS used while the caps key is checked. The same index gives the same
     * key, and the last three symbols are identical in both arrays.
     */
    private static final char[] CHARS_UPPER = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '\'', '-', ' '};
    /**
     * Characters typed by the number pad; keyView index 0 to 9 in inflateMathInput maps straight
     * to DIGITS[index].
     */
    private static final char[] DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    /**
     * Container whose children are swapped by parseCurrentExercise; every add*View helper inflates
     * against it, so it must be set before any exercise is parsed.
     */
    private ViewGroup exerciseLayout;
    /**
     * One-shot guard so an exercise is graded once. It is set by the first click on any answer or
     * next button and cleared only by resetExercise.
     */
    protected boolean userClicked;
    /**
     * Slide transitions for one parse. It is built only when the activity is not an old device and
     * stays null otherwise.
     */
    private TransitionSet transitionSet;
    /**
     * Play indicator of the reference audio button, shared with the sort-audio button; it rests on
     * frame 0 while idle.
     */
    private GifDrawable gifDrawable;
    /**
     * Play indicator of a voice attachment, separate from gifDrawable so both buttons can show
     * their own state.
     */
    private GifDrawable attachGifDrawable;
    /**
     * Play indicator of the recorded answer. Unlike the other GIFs it rests on its last frame when
     * idle; see resetCurrentGif and playStateChange.
     */
    protected GifDrawable audioScoreGif;
    /**
     * The GIF that playStateChange starts and stops. Each play method points it at its own icon
     * before asking the player to play.
     */
    private GifDrawable currentGif;
    /**
     * Ordering slot that the next picked chip fills and that is drawn highlighted;
     * focusNextEmptyIndex moves it to the first empty slot.
     */
    private int currentSortIndex;
    /**
     * Ordering answer with one entry per destination item, where entry i is the chip placed in
     * slot i or null. The answer is correct when every entry i has index == i.
     */
    protected Exercise.ContentBean[] selectChoices;
    /**
     * Target slots of the image ordering layouts, indexed like selectChoices.
     */
    private ImageView[] sortImageViews;
    /**
     * Image chips the user picks from, with one chip per destination_sequence item in the same
     * order.
     */
    protected CheckedImageView[] sortImageItems;
    /**
     * Target slots of the text ordering layout, which show the placed chip's text or a hint.
     */
    private CheckedTextViewNew[] sortTextViews;
    /**
     * Text chips the user picks from, with one chip per destination_sequence item in the same
     * order.
     */
    protected CheckedTextView[] sortTextItems;
    /**
     * Number input view inside the question panel, used by number fill-ins and showAnswer; set to
     * null on reset.
     */
    private MathView mathView;
    /**
     * Text input view inside the question panel, used by letter and text fill-ins and showAnswer.
     */
    private TextInputView textInputView;
    /**
     * Right or wrong icon of the question panel, shown by the fill-in next handlers.
     */
    private ImageView resultView;
    /**
     * Result icon of the correct option, recorded while the options are inflated so showAnswer and
     * clickedChoice can mark it.
     */
    private ImageView correctChoiceView;
    /**
     * Letter keyboard panel. resetExercise does not clear it, so inflateKeyboard reuses the same
     * panel on later fill-ins.
     */
    private ViewGroup keyboardView;
    private TextView audioScoreTipsView;
    private TextView audioScoreInfoView;
    private LabelView audioScoreResultTxtView;
    private View audioScoreResultView;
    private VoiceLineView audioScoreVoiceLine;
    private View audioScorePlayView;
    private TextView audioScoreSubmitView;
    /**
     * True while a recording is running. It blocks playAudio and playAudioList, and it makes
     * resetExercise stop the recording engine.
     */
    private boolean isAudioScore;
    /**
     * Whether recording is allowed for the current exercise, decided in inflateAudioScore and read
     * by the mic button.
     */
    private boolean hasPermission;
    /**
     * Set only when the QR-code panel replaces the recorder; cleared on reset.
     */
    protected boolean scrollBottom;
    /**
     * Index of the recorded sentence file that the play button plays through playAudioScore; reset
     * to 0.
     */
    protected int evaluationIndex;
    private View audioScoreBtn;
    /**
     * Animated icon shown on the mic button while recording, created by initRecordingGif and
     * rewound by stopAudioScore.
     */
    private Drawable centerDrawable;
    /**
     * Screen size captured at each parse; sWidth sets the width of panels made by addExerciseView.
     */
    private int sWidth;
    private int sHeight;
    /**
     * Ordered sources for the ordering-exercise audio, played back to back by playSortAudio.
     */
    private List<String> audioList = new ArrayList<>();
    /**
     * Panels built for the current exercise, in creation order, which is the order they are added
     * to exerciseLayout.
     */
    private List<ViewGroup> viewsToAdd = new ArrayList<>();
    /**
     * Cleared by resetExercise together with the rest of the per-exercise state.
     */
    protected HashMap<Integer, Integer> scoreMap = new HashMap<>();
    /**
     * Answer targets addressed by position in selectIndex, in the order the inflate methods add
     * them.
     */
    private List<View> choiceViews = new ArrayList<>();
    /**
     * When true, the inflate methods move focus onto the first useful control if the activity is
     * OTT.
     */
    protected boolean shouldRequestFocus = true;

    /**
     * Must be called before parseCurrentExercise, which otherwise returns without doing anything;
     * the add*View helpers also read this field.
     */
    protected void setExerciseLayout(ViewGroup exerciseLayout) {
        this.exerciseLayout = exerciseLayout;
    }

    protected ViewGroup getExerciseLayout() {
        return exerciseLayout;
    }

    public View getAudioScoreBtn() {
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
     * Inflates against exerciseLayout only to get matching layout params (attachToRoot is false),
     * then fixes the width to 49 percent of sWidth. For example, 1920 gives (int) 940.8 = 940. The
     * panel is only queued, and parseCurrentExercise adds it later, so sWidth must already be set.
     */
    protected ViewGroup addExerciseView(int layoutId) {
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(exerciseLayout.getContext()).inflate(layoutId, exerciseLayout, false);
        ViewGroup.LayoutParams layoutParams = viewGroup.getLayoutParams();
        layoutParams.width = (int) (sWidth * 0.49f);
        viewGroup.setLayoutParams(layoutParams);
        viewsToAdd.add(viewGroup);
        return viewGroup;
    }

    /**
     * Queues a panel that keeps the width from its layout file; used for the ordering panels,
     * which do not share the row with a question panel.
     */
    protected ViewGroup addResultView(int layoutId) {
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(exerciseLayout.getContext()).inflate(layoutId, exerciseLayout, false);
        viewsToAdd.add(viewGroup);
        return viewGroup;
    }

    /**
     * Queues the divider placed between the question panel and the answer panel, at its layout
     * width.
     */
    protected ViewGroup addMidDiliverView(int layoutId){
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(exerciseLayout.getContext()).inflate(layoutId, exerciseLayout, false);
        viewsToAdd.add(viewGroup);
        return viewGroup;
    }

    /**
     * Stops the shared player so exercise audio does not keep playing after the fragment pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        activity.getExoUtil().stop();
    }

    /**
     * Clears all per-exercise state before the next exercise is parsed. viewsToAdd is emptied here
     * and nowhere else in this class, so skipping the call would re-add the previous exercise's
     * panels. keyboardView and the recorder view fields are kept.
     */
    protected void resetExercise() {
        correctChoiceView = null;
        textInputView = null;
        mathView = null;
        // Stops the recording engine when a recording is still running, so it does not carry over
        // into the next exercise.
        if (isAudioScore) {
            LoggerUtil.d("Shelter","resetExercise stopEngine");
            activity.stopSingEngine();
            isAudioScore = false;
        }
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
     * Rebuilds the exercise area for one exercise. Without a layout nothing happens.
     */
    protected void parseCurrentExercise(final Exercise exercise) {
        if (getExerciseLayout() == null) {
            return;
        }
        // Index 0 of the returned pair goes to sWidth and index 1 to sHeight; both must be set
        // before inflateExercise because addExerciseView reads sWidth.
        int[] screenSize = Utils.getScreenWidth(activity);
        sWidth = screenSize[0];
        sHeight = screenSize[1];
        // The slide-out targets are the children present before inflation, that is, the previous
        // exercise's panels.
        if (!activity.isOldDevice()) {
            transitionSet = new TransitionSet();
            for (int i = 0; i < getExerciseLayout().getChildCount(); i++) {
                transitionSet.addTransition(new Slide(Gravity.LEFT).addTarget(getExerciseLayout().getChildAt(i)));
            }
        }

        // Fills viewsToAdd with the new panels; mathView, textInputView and similar fields are
        // also set here.
        inflateExercise(exercise);

        // New panels slide in from the right. finishInflate runs when the 300 ms set ends, after
        // the views below are in place.
        if (!activity.isOldDevice()) {
            for (ViewGroup viewGroup : viewsToAdd) {
                transitionSet.addTransition(new Slide(Gravity.RIGHT).addTarget(viewGroup));
            }
            transitionSet.setDuration(300);
            transitionSet.addListener(new Transition.TransitionListenerAdapter() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    finishInflate();
                }
            });
            // Must run before removeAllViews and addView below, because the transition records the
            // current scene first and animates the changes made after it.
            TransitionManager.beginDelayedTransition(getExerciseLayout(), transitionSet);
        } else {
            // On old devices there is no animation, and finishInflate runs before the new panels
            // are added to the layout below.
            finishInflate();
        }

        // Replaces the old panels with the queued ones in creation order, for example question,
        // divider, then answers.
        getExerciseLayout().removeAllViews();
        for (ViewGroup viewGroup : viewsToAdd) {
            getExerciseLayout().addView(viewGroup);
        }
    }

    /**
     * Chooses the panels by exercise.type. The int passed to inflateQuestion1 is 0 for "选择题", 1
     * for "朗读题" and 2 for "填空题", and it changes sizing and which texts show. "排序题" builds one
     * combined panel with no divider. Any other type queues nothing, so the layout ends up empty.
     */
    protected void inflateExercise(Exercise exercise) {
        switch (exercise.type) {
            case "选择题":
                inflateQuestion1(exercise,0);
                inflateMidLine();
                inflateOptions(exercise);
                break;
            case "朗读题":
                inflateQuestion1(exercise,1);
                inflateMidLine();
                inflateAudioScore(exercise);
                break;
            case "填空题":
                inflateQuestion1(exercise,2);
                inflateMidLine();
                inflateInput(exercise);
                break;
            case "排序题":
                inflateQuestion2(exercise);
                break;
        }
    }

    private void inflateMidLine() {
        addMidDiliverView(R.layout.layout_wx_mid_line);
    }

    /**
     * Hook that runs once the new panels are shown (after the slide, or at once on old devices).
     */
    protected void finishInflate() {

    }

    /**
     * Hook with the grading result. user_answer is the option content for choices, a JSON int
     * array for ordering and the typed text for fill-ins.
     */
    protected void submitExercise(boolean is_correct, String user_answer) {

    }

    /**
     * Hook that runs when the right or wrong icon finishes its scale animation.
     */
    protected void exerciseCompleted() {

    }

    /**
     * Reveals the correct answer without user input. A choice shows the right icon on the recorded
     * option, a fill-in asks its input view to show the result, and ordering fills every slot in
     * the correct order. Other types and sub-types do nothing.
     */
    protected void showAnswer(Exercise exercise) {
        switch (exercise.type) {
            case "选择题":
                if (correctChoiceView != null) {
                    correctChoiceView.setImageResource(R.drawable.wx_exercise_right);
                    correctChoiceView.setVisibility(View.VISIBLE);
                }
                break;
            case "填空题":
                // "字母" and "文字" fill-ins use the TextInputView, and "数字" uses the MathView, which
                // matches the split in inflateInput.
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
                switch (exercise.sub_type) {
                    // "回填" and "文字" both use the text ordering layout, so they share the text
                    // version.
                    case "回填":
                    case "文字":
                        showCorrectTextChoice(exercise);
                        break;
                    case "图片":
                        showCorrectImgChoice(exercise);
                        break;
                }
                break;
        }
    }


    /**
     * Builds the question panel: title, optional input text, reference audio button and one
     * optional attachment (image, text or voice). The panel also holds the MathView, TextInputView
     * and result icon that the fill-in code uses later, so it must be inflated before
     * inflateInput.
     */
    protected ViewGroup inflateQuestion1(Exercise exercise,int type) {
        //题目
        final Exercise.QuestionBean questionBean = exercise.question;
        final ViewGroup viewGroup = addExerciseView(R.layout.layout_wx_question1_new);

        // Choice and read-aloud panels get a minimum height: 240 dp on tablets and 180 dp
        // otherwise.
        if(type == 0 || type ==1) {
            viewGroup.setMinimumHeight(Utils.dp2px(activity,WxUtils.isTablet(activity) ? 240 :  180));
        }

        // These fields are set for every question type, not only fill-ins, because showAnswer and
        // the next handlers read them.
        mathView = (MathView) viewGroup.findViewById(R.id.question_math_input);
        resultView = (ImageView) viewGroup.findViewById(R.id.input_result);
        mathView.setWxNewVersion(true);
        textInputView = (TextInputView) viewGroup.findViewById(R.id.question_text_input);

        mathView.setTextColor(0xFF842900);
        textInputView.setTextColor(0xFF842900);

        final View titleLayout = viewGroup.findViewById(R.id.title_layout);
        final TextView titleView = (TextView) viewGroup.findViewById(R.id.question_title);
        final ImageView referenceView = (ImageView) viewGroup.findViewById(R.id.question_reference);
        final View referenceSpace = viewGroup.findViewById(R.id.question_reference_space);
        final ImageView attachImageView = (ImageView) viewGroup.findViewById(R.id.question_attach_image);
        final TextView attachTextView = (TextView) viewGroup.findViewById(R.id.question_attach_text);
        final View attachTextLayout = viewGroup.findViewById(R.id.question_attach_text_bg);
        attachTextLayout.setFocusable(false);
        final TextView textView = (TextView) viewGroup.findViewById(R.id.question_text);

        titleView.setText(Html.fromHtml(questionBean.text));
        // getLineCount is only valid after layout, so the title is measured in a posted runnable.
        // The activity null check skips the work if the fragment lost its activity in the
        // meantime.
        titleView.post(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    return;
                }
                int lines = titleView.getLineCount();
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) titleLayout.getLayoutParams();
                // The width to height ratio shrinks as the title wraps, so the title area grows
                // taller. For 3 lines, 11 - 3 gives "8:1", and 10 lines gives "1:1". Zero lines,
                // one line and 11 or more lines all give "10:1".
                lp.dimensionRatio = WxUtils.format("%d:1", lines > 0 && lines < 11 ? 11 - lines : 10);
                titleLayout.setLayoutParams(lp);
                titleView.setTextColor(0xFFE94900);
            }
        });
        // Records whether any readable text is shown; a read-aloud question without it shows
        // correct_answer instead (see the end of the method).
        boolean hasText = false;
        // Fill-ins (type 2) skip this because their input string is shown inside the input view.
        // Newlines become <br> because Html.fromHtml treats plain newlines as whitespace.
        if (type != 2 && !TextUtils.isEmpty(questionBean.input)) {
            textView.setText(Html.fromHtml(questionBean.input.replaceAll("\n", "<br>")));
            textView.setVisibility(View.VISIBLE);
            hasText = true;
        }
        // A reference audio adds a play button, which takes the place of its spacer.
        if (!TextUtils.isEmpty(questionBean.reference)) {
            referenceView.setVisibility(View.VISIBLE);
            referenceSpace.setVisibility(View.GONE);
            // On OTT the button gets a circular focus background and padding and becomes
            // focusable, and it takes focus when shouldRequestFocus is set.
            if (activity.isOtt) {
                int padding = Utils.dp2px(activity, 4);
                referenceView.setBackgroundResource(R.drawable.wx_circle_focus_bg);
                referenceView.setPadding(padding, padding, padding, padding);
                referenceView.setFocusable(true);
                if (shouldRequestFocus) {
                    referenceView.requestFocus();
                }
            }
            // The play icon is an animated GIF resource. If decoding fails, the same resource is
            // set as a plain image.
            try {
                gifDrawable = new GifDrawable(getResources(), R.drawable.wx_interupt_audio_play);
                referenceView.setImageDrawable(gifDrawable);
            } catch (Exception e) {
                e.printStackTrace();
                referenceView.setImageResource(R.drawable.wx_interupt_audio_play);
            }
            // Hides any open guide and, after delayHandle's 2000 delay, anchors the play-again
            // guide to this button; failures while showing it are only printed.
            GuideHelper.hideGuide();
            delayHandle(2000, new RxTimerUtil.IRxNext() {
                @Override
                public void onTick(Long aLong) {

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

            // Puts the GIF at rest on frame 0; playStateChange starts it when the player is ready
            // and rewinds it when playback stops.
            gifDrawable.seekToFrame(0);
            gifDrawable.stop();
            referenceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playReference(questionBean);
                }
            });
            // Plays the reference at once unless the exercise asks for manual play.
            if (!exercise.nonautomaticPlay) {
                playReference(questionBean);
            }
        }
        // attach_type decides the attachment form: "图片" image, "文字" text box or "语音" voice button.
        // The input text is moved below whichever one is shown.
        if (!TextUtils.isEmpty(questionBean.attach)) {
            if (questionBean.attach_type.equals("图片")) {
                attachImageView.setVisibility(View.VISIBLE);
                attachTextLayout.setVisibility(View.GONE);
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
                lp.topToBottom = R.id.question_attach_image;
                textView.setLayoutParams(lp);
                Drawable d = getContext().getResources().getDrawable(R.drawable.wx_default_icon);
                // Loads the image with the default icon as placeholder and error image. The size
                // is applied only in the callback, once intrinsic dimensions are known.
                GlideUtil.loadDrawable(activity, questionBean.attach, d, d, true, 1, new GlideUtil.Callback() {
                    @Override
                    public void onResourceReady(Drawable resource) {
                        // The callback can arrive after the fragment lost its activity, so it
                        // exits without touching views.
                        if (activity == null) {
                            return;
                        }
                        ViewGroup.LayoutParams lp = attachImageView.getLayoutParams();

                        // Intrinsic sizes go through dp2px. Only the height is set, and the width
                        // is used for the fill-in scale below.
                        lp.height = Utils.dp2px(attachImageView.getContext(), resource.getIntrinsicHeight());
                        int width = Utils.dp2px(attachImageView.getContext(), resource.getIntrinsicWidth());
                        // Read-aloud on OTT keeps 60 percent of the height. A fill-in scales a
                        // wide image by height/width, plus 0.1 when the converted height is under
                        // 600 or the width over 1700. For example, 800 by 1600 gives 0.5, neither
                        // bonus applies, and the height becomes 400; 500 by 1000 gives 0.5 + 0.1,
                        // so 300.
                        if (type == 1 && activity.isOtt) {
                            lp.height *= 0.6;
                        }else if(type == 2){
                            float scale = 1.0f;
                            if(lp.height < width){
                                scale = 1f * lp.height / width;
                                if(lp.height < 600 || width > 1700){
                                    scale +=0.1f;
                                }
                            }
                            lp.height *= scale;
                        }
                        attachImageView.setLayoutParams(lp);
                        attachImageView.setImageDrawable(resource);
                    }
                });
            } else if (questionBean.attach_type.equals("文字")) {
                // A fill-in with no input string skips the text box, because inflateTextInput and
                // inflateMathInput then use this attach text as the input template.
                if ((type != 2 || !TextUtils.isEmpty(questionBean.input))) {
                    attachImageView.setVisibility(View.GONE);
                    attachTextLayout.setVisibility(View.VISIBLE);
                    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
                    lp.topToBottom = R.id.question_attach_text_bg;
                    textView.setLayoutParams(lp);
                    attachTextView.setText(Html.fromHtml(questionBean.attach.replaceAll("\n", "<br>")));
                    hasText = true;
                }
            } else if (questionBean.attach_type.equals("语音")) {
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
                if (!exercise.nonautomaticPlay) {
                    playAttach(questionBean);
                }
                GuideHelper.hideGuide();
                delayHandle(2000, new RxTimerUtil.IRxNext() {
                    @Override
                    public void onTick(Long aLong) {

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

        // A read-aloud question with no readable text shows correct_answer as the text to read. It
        // goes below an image or voice attachment if there is one, otherwise into the text box.
        if (type == 1 && !hasText) {
            if (!TextUtils.isEmpty(questionBean.attach)) {
                textView.setText(Html.fromHtml(exercise.correct_answer));
                textView.setVisibility(View.VISIBLE);
            } else {
                attachImageView.setVisibility(View.GONE);
                attachTextLayout.setVisibility(View.VISIBLE);
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
                lp.topToBottom = R.id.question_attach_text_bg;
                textView.setLayoutParams(lp);
                attachTextView.setText(Html.fromHtml(exercise.correct_answer));
            }
        }
        return viewGroup;
    }

    /**
     * Picks a title size in sp from the laid-out line count: one line, two lines, or any other
     * count including 0 before layout. OTT sizes come first, then tablet, then phone.
     */
    private void adjustTitleTextSize(TextView textView) {
        if (activity == null) {
            return;
        }
        int lineCount = textView.getLineCount();
        if (lineCount == 1) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.isOtt ? 25f : WxUtils.isTablet(activity) ? 24f : 14f);
        } else if (textView.getLineCount() == 2) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.isOtt ? 23f : WxUtils.isTablet(activity) ? 24f : 12f);
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.isOtt ? 21f : WxUtils.isTablet(activity) ? 24f : 12f);
        }
    }

    /**
     * Same three line-count tiers for body text. setTextSize(float) uses sp, so the result matches
     * the explicit unit used above.
     */
    private void adjustTextSize(TextView textView) {
        if (activity == null) {
            return;
        }

        if (textView.getLineCount() == 1) {
            textView.setTextSize(activity.isOtt ? 25f : WxUtils.isTablet(activity) ? 24f : 18f);
        } else if (textView.getLineCount() == 2) {
            textView.setTextSize(activity.isOtt ? 23f :WxUtils.isTablet(activity) ? 22f : 16f);
        } else {
            textView.setTextSize(activity.isOtt ? 21f : WxUtils.isTablet(activity) ? 20f : 14f);
        }
    }

    /**
     * Rewinds the previous indicator, then makes the reference GIF current before playing, so the
     * player-ready callback animates the right icon.
     */
    private void playReference(Exercise.QuestionBean questionBean) {
        resetCurrentGif();
        currentGif = gifDrawable;
        playAudio(questionBean.reference);
    }

    /**
     * Same as playReference for the voice attachment, with its own GIF and URL.
     */
    private void playAttach(Exercise.QuestionBean questionBean) {
        resetCurrentGif();
        currentGif = attachGifDrawable;
        playAudio(questionBean.attach);
    }

    /**
     * Stops the current indicator and parks it: the recording GIF on its last frame, every other
     * GIF on frame 0. playStateChange uses the same rule.
     */
    private void resetCurrentGif() {
        if (currentGif != null) {
            currentGif.stop();
            if (currentGif == audioScoreGif) {
                currentGif.seekToFrame(currentGif.getNumberOfFrames() - 1);
            } else {
                currentGif.seekToFrame(0);
            }
        }
    }

    /**
     * The first option's content_type picks the layout. Exactly two text options each shorter than
     * 2 characters, such as single letters, get the two-button judge layout. Other text sets use
     * the text list, "图片" uses the image grid, and any other type adds no answer panel.
     */
    private void inflateOptions(final Exercise exercise) {
        Exercise.OptionsBean optionsBean = exercise.options.get(0);
        switch (optionsBean.content_type) {
            case "文字": {
                if (exercise.options.size() == 2
                        && exercise.options.get(0).content.length() < 2
                        && exercise.options.get(1).content.length() < 2) {
                    inflateJudgeAnswer(exercise);
                } else {
                    inflateTextAnswer(exercise);
                }
                break;
            }
            case "图片":
                inflateImgAnswer(exercise);
                break;
        }
    }

    /**
     * Shows text options in a four-slot layout where option i uses slot i, so it handles at most
     * four options; unused slots keep their layout visibility.
     */
    protected ViewGroup inflateTextAnswer(Exercise exercise) {
        List<Exercise.OptionsBean> optionsBeans = exercise.options;
        int max;
        if(WxUtils.isTablet(activity)){
            max = 20;
        }else{
            max = 16;
        }
        for (Exercise.OptionsBean optionsBean : optionsBeans) {
            if (optionsBean.content.length() > max) {
                break;
            }
        }
        final ViewGroup viewGroup = addExerciseView(R.layout.layout_wx_text_answer2_new);
        final View[] choiceView = {viewGroup.findViewById(R.id.choice1), viewGroup.findViewById(R.id.choice2),
                viewGroup.findViewById(R.id.choice3), viewGroup.findViewById(R.id.choice4)};
        final TextView[] choiceTextView = {(TextView) viewGroup.findViewById(R.id.choice_text1), (TextView) viewGroup.findViewById(R.id.choice_text2),
                (TextView) viewGroup.findViewById(R.id.choice_text3), (TextView) viewGroup.findViewById(R.id.choice_text4)};
        final ImageView[] choiceResultView = {(ImageView) viewGroup.findViewById(R.id.choice1_result), (ImageView) viewGroup.findViewById(R.id.choice2_result),
                (ImageView) viewGroup.findViewById(R.id.choice3_result), (ImageView) viewGroup.findViewById(R.id.choice4_result)};

        for (int i = 0; i < optionsBeans.size(); i++) {
            choiceViews.add(choiceView[i]);
            final Exercise.OptionsBean optionsBean = optionsBeans.get(i);
            final View view = choiceView[i];
            final ImageView resultView = choiceResultView[i];
            // Keeps the result icon of the correct option; if more than one option is marked
            // correct, the last one wins.
            if (optionsBean.is_correct) {
                correctChoiceView = resultView;
            }
            choiceView[i].setVisibility(View.VISIBLE);
            choiceTextView[i].setText(Html.fromHtml(optionsBean.content));
            // Style 0 tells clickedChoice to use the text-answer backgrounds and to whiten the
            // option's text.
            choiceView[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedChoice(optionsBean, view, resultView,0);
                }
            });
        }
        // On OTT the first option takes focus so it can be chosen right away.
        if(activity.isOtt && shouldRequestFocus) {
            choiceView[0].requestFocus();
        }
        return viewGroup;
    }

    /**
     * Two-button variant for short text options, with style 1 backgrounds. The result array has
     * four entries, but only the first two are filled, matching the two buttons.
     */
    protected ViewGroup inflateJudgeAnswer(final Exercise exercise) {
        List<Exercise.OptionsBean> optionsBeans = exercise.options;
        final ViewGroup viewGroup = addExerciseView(R.layout.layout_wx_judge_answer_new);
        final TextView[] choiceView = {(TextView) viewGroup.findViewById(R.id.choice1), (TextView) viewGroup.findViewById(R.id.choice2)};
        // OTT gets larger button text, 32 sp.
        if (activity.isOtt) {
            choiceView[0].setTextSize(32);
            choiceView[1].setTextSize(32);
        }
        // Both buttons go into choiceViews up front, so selectIndex 0 and 1 address them.
        choiceViews.add(choiceView[0]);
        choiceViews.add(choiceView[1]);
        final ImageView[] choiceResultView = new ImageView[4];
        choiceResultView[0] = (ImageView) viewGroup.findViewById(R.id.choice1_result);
        choiceResultView[1] = (ImageView) viewGroup.findViewById(R.id.choice2_result);

        for (int i = 0; i < optionsBeans.size(); i++) {
            final Exercise.OptionsBean optionsBean = optionsBeans.get(i);
            final View view = choiceView[i];
            final ImageView resultView = choiceResultView[i];
            if (optionsBean.is_correct) {
                correctChoiceView = resultView;
            }
            choiceView[i].setText(optionsBean.content);
            choiceView[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedChoice(optionsBean,view ,resultView,1);
                }
            });
        }
        if(activity.isOtt && shouldRequestFocus) {
            choiceView[0].requestFocus();
        }
        return viewGroup;
    }

    /**
     * Image options in a four-slot grid. Each image loads through GlideUtil with the default icon
     * as placeholder and error image, and clicks use style 2.
     */
    protected ViewGroup inflateImgAnswer(final Exercise exercise) {
        List<Exercise.OptionsBean> optionsBeans = exercise.options;
        final ViewGroup viewGroup = addExerciseView(R.layout.layout_wx_img_answer_new);
        final View[] choiceView = {viewGroup.findViewById(R.id.choice1), viewGroup.findViewById(R.id.choice2),
                viewGroup.findViewById(R.id.choice3), viewGroup.findViewById(R.id.choice4)};
        final ImageView[] choiceImageView = {(ImageView) viewGroup.findViewById(R.id.choice_img1), (ImageView) viewGroup.findViewById(R.id.choice_img2),
                (ImageView) viewGroup.findViewById(R.id.choice_img3), (ImageView) viewGroup.findViewById(R.id.choice_img4)};
        final ImageView[] choiceResultView = {(ImageView) viewGroup.findViewById(R.id.choice1_result), (ImageView) viewGroup.findViewById(R.id.choice2_result),
                (ImageView) viewGroup.findViewById(R.id.choice3_result), (ImageView) viewGroup.findViewById(R.id.choice4_result)};

        for (int i = 0; i < optionsBeans.size(); i++) {
            choiceViews.add(choiceView[i]);
            final Exercise.OptionsBean optionsBean = optionsBeans.get(i);
            final View view = choiceView[i];
            final ImageView resultView = choiceResultView[i];
            if (optionsBean.is_correct) {
                correctChoiceView = resultView;
            }

            choiceView[i].setVisibility(View.VISIBLE);
            Drawable d = getContext().getResources().getDrawable(R.drawable.wx_default_icon);
            GlideUtil.loadImage(activity,optionsBean.content,d,d,true,1,choiceImageView[i]);
            choiceView[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedChoice(optionsBean,view,resultView,2);
                }
            });
        }
        if(activity.isOtt && shouldRequestFocus) {
            choiceView[0].requestFocus();
        }
        return viewGroup;
    }

    /**
     * Grades a choice once; later clicks are ignored through userClicked. The result is submitted
     * before any feedback. type sets the backgrounds: 0 text list, 1 judge and anything else
     * image. Only types 0 and 1 call showSelect.
     */
    protected void clickedChoice(Exercise.OptionsBean optionsBean, final View choiceView, final ImageView choiceResultView, int type) {
        if (userClicked) {
            return;
        }

        userClicked = true;
        submitExercise(optionsBean.is_correct, optionsBean.content);
        if (optionsBean.is_correct) {
            activity.playSound("03热身PK-正确.mp3");
            choiceResultView.setImageResource(R.drawable.wx_exercise_right);
            choiceResultView.setVisibility(View.VISIBLE);
            if(type == 0) {
                choiceView.setBackgroundResource(R.drawable.wx_choice_right_bg_new);
                showSelect(choiceView);
            }else if(type == 1){
                choiceView.setBackgroundResource(R.drawable.wx_choice_right_bg2);
                showSelect(choiceView);
            }else{
                choiceView.setBackgroundResource(R.drawable.wx_choice_right_bg_new);
            }

        } else {
            activity.playSound("03热身PK-错误.mp3");
            choiceResultView.setImageResource(R.drawable.wx_exercise_wrong);
            choiceResultView.setVisibility(View.VISIBLE);

            if(type == 0) {
                choiceView.setBackgroundResource(R.drawable.wx_choice_wrong_bg_new);
                showSelect(choiceView);
            }else if(type == 1){
                choiceView.setBackgroundResource(R.drawable.wx_choice_wrong_bg2);
                showSelect(choiceView);
            }else{
                choiceView.setBackgroundResource(R.drawable.wx_choice_wrong_bg_new);
            }
        }
        // When the icon's scale animation ends, exerciseCompleted runs and then showCorrectChoice
        // receives the correct option's icon, even when the user picked it.
        AnimUtil.animScale(choiceResultView,300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                exerciseCompleted();
                if (correctChoiceView != null) {
                    showCorrectChoice(correctChoiceView);
                }
            }
        });
    }

    protected void showCorrectChoice(ImageView choiceResultView){

    }

    /**
     * Highlights a picked option. A TextView gets white text. For a group, direct TextView
     * children get white text, other non-image children a white background, and images stay
     * unchanged.
     */
    protected void showSelect(View view){
        if(view instanceof TextView){
            ((TextView)view).setTextColor(Color.WHITE);
        }else if(view instanceof  ViewGroup){
            ViewGroup viewGroup = (ViewGroup)view;
            for(int i = 0;i < viewGroup.getChildCount();i++){
                View v = viewGroup.getChildAt(i);
                if(v instanceof TextView){
                    ((TextView) v).setTextColor(Color.WHITE);
                }else if(!(v instanceof ImageView)){
                    v.setBackgroundColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * On OTT with a scan_url, a QR code image replaces the recorder and scrollBottom is set.
     * Otherwise the recorder panel is built and its views are stored for subclasses through the
     * getters.
     */
    protected void inflateAudioScore(final Exercise exercise) {
        if (activity.isOtt && !TextUtils.isEmpty(activity.scan_url)) {
            ViewGroup viewGroup = addExerciseView(R.layout.layout_ott_qr_code_new);
            ImageView imageView = (ImageView) viewGroup.findViewById(R.id.iv_qr_code);
            GlideUtil.loadImage(activity, activity.scan_url, imageView);
            scrollBottom = true;
        } else {
            ViewGroup viewGroup = addExerciseView(R.layout.layout_wx_audio_score_new);
            audioScoreTipsView = (TextView) viewGroup.findViewById(R.id.audio_score_tips);
            audioScoreInfoView = (TextView) viewGroup.findViewById(R.id.audio_score_info);
            audioScoreBtn = viewGroup.findViewById(R.id.audio_socre_btn);
            audioScoreVoiceLine = (VoiceLineView) viewGroup.findViewById(R.id.audio_score_voice_line);
            audioScorePlayView = viewGroup.findViewById(R.id.audio_socre_play_bg);
            ImageView playImgView = (ImageView) viewGroup.findViewById(R.id.audio_socre_play_img);
            try {
                audioScoreGif = new GifDrawable(getResources(), R.drawable.wx_audio_score_play);
                playImgView.setImageDrawable(audioScoreGif);
            } catch (Exception e) {
                e.printStackTrace();
                playImgView.setImageResource(R.drawable.wx_audio_score_play);
            }
            // The recording GIF rests on its last frame, unlike the other play icons.
            audioScoreGif.seekToFrame(audioScoreGif.getNumberOfFrames() - 1);
            audioScoreGif.stop();
            audioScoreResultView = viewGroup.findViewById(R.id.audio_socre_result_bg);
            audioScoreResultTxtView = (LabelView) viewGroup.findViewById(R.id.audio_socre_result_text);
            audioScoreSubmitView = (TextView) viewGroup.findViewById(R.id.audio_score_submit);

            // Plays the recording for evaluationIndex, read at click time so later changes to the
            // index are used.
            audioScorePlayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAudioScore(exercise,evaluationIndex);
                }
            });

            audioScoreSubmitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitAudioScore();
                }
            });
            // A missing permission is requested, and hasPermission turns true only in the grant
            // callback. When already granted, the activity's audioPermission flag decides.
            hasPermission = false;
            if (!PermissionUtil.checkPermission(activity, "android.permission.RECORD_AUDIO")) {
                PermissionUtil.requestPermission(activity, new PermissionUtil.GrantedCallback() {
                    @Override
                    public void action() {
                        hasPermission = true;
                    }
                }, new String[]{"android.permission.RECORD_AUDIO"});
            } else {
                hasPermission = activity.audioPermission;
            }
            // Three states for the mic: low storage disables it with a warning, a ready engine
            // enables it, and otherwise it stays disabled while the engine initialises (tip blank
            // on OTT).
            if (activity.isSpaceNotEnough()) {
                audioScoreTipsView.setText("手机存储空间不足，为不影响评测，请及时清理");
                audioScoreBtn.setEnabled(false);
            } else if (activity.isEngineInited()) {
                audioScoreTipsView.setText("点击话筒，开始录音");
                audioScoreBtn.setEnabled(true);
            } else {
                audioScoreTipsView.setText(activity.isOtt ? "" :"引擎初始化中...");
                audioScoreBtn.setEnabled(false);
            }
            // The mic toggles recording. A stop request is ignored without permission; a start
            // without permission shows a dialog instead.
            audioScoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAudioScore) {
                        if (!hasPermission) {
                            return;
                        }
                        stopAudioScore();
                    } else {
                        if (!hasPermission) {
                            activity.showDialog("提示", "请检查录音权限是否开启，或是否有其它应用正在占用麦克风功能", "确定", null);
                            return;
                        }
                        startAudioScore(exercise);
                    }
                }
            });
        }
    }

    /**
     * Cache file for an exercise's recording, named by its id; id 42 gives audio_score_42.wav.
     */
    public File getAudioScoreFile(Exercise exercise) {
        return new File(FileUtil.getFileCacheDir(activity), "audio_score_"  + exercise.id + ".wav");
    }

    /**
     * Per-sentence recording file; id 42 and index 0 give audio_score_42_0.wav.
     */
    public File getAudioScoreFileByIndex(Exercise exercise, int index) {
        return new File(FileUtil.getFileCacheDir(activity), "audio_score_" + exercise.id + "_" + index + ".wav");
    }

    /**
     * 播放第 index 句的录音文件（存在时）。
     * @param exercise
     */
    protected void playAudioScore(final Exercise exercise,int index) {
        // The recording GIF becomes current even when no file exists; in that case nothing plays.
        resetCurrentGif();
        currentGif = audioScoreGif;
        File audioScoreFile = getAudioScoreFileByIndex(exercise,index);
        if (audioScoreFile.exists()) {
            playAudio(audioScoreFile.getAbsolutePath());
        }
    }

    protected void submitAudioScore() {

    }

    /**
     * This base version starts the mic animation, sets isAudioScore (which silences playAudio and
     * playAudioList), updates the tip and vibrates.
     */
    protected void startAudioScore(Exercise exercise) {
        initRecordingGif();
        isAudioScore = true;
        audioScoreTipsView.setText("点击话筒，停止录音");        activity.vibrator(50);
    }

    /**
     * 初始化录音框gif
     */
    private void initRecordingGif(){
        // Parks any playing indicator first, since recording blocks further playback.
        resetCurrentGif();
        try {
            centerDrawable = new GifDrawable(getResources(), R.drawable.ic_wx_recoding);
        } catch (Exception e) {
            e.printStackTrace();
            centerDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_wx_recoding);
        }
        ((ImageView) audioScoreBtn).setImageDrawable(centerDrawable);
        ((GifDrawable)centerDrawable).start();
    }

    /**
     * Clears the recording flag, shows the evaluating tip and disables the mic. The mic GIF is
     * rewound to its start and stopped.
     */
    protected void stopAudioScore() {
        isAudioScore = false;
        audioScoreTipsView.setText("正在评测...");
        audioScoreBtn.setEnabled(false);
        if(centerDrawable != null){
            ((GifDrawable)centerDrawable).seekTo(0);
            ((GifDrawable)centerDrawable).stop();
        }

    }

    /**
     * Picks the ordering layout by sub_type: "文字" full text, "回填" partial text, "图片" images. Other
     * sub-types add nothing.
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
     * Builds the text ordering panel: slots on one side, chips on the other, a next button and an
     * optional audio button. partFill picks which ViewStub is inflated, and both must provide the
     * same view ids because the lookups below do not depend on it.
     */
    protected ViewGroup inflateTextSort(final Exercise exercise, boolean partFill) {
        final ViewGroup viewGroup = addResultView(R.layout.layout_wx_text_sort_new);
        ViewStub stub;
        if (partFill) {
            stub = (ViewStub) viewGroup.findViewById(R.id.part_stub);
            stub.inflate();
        } else {
            stub = (ViewStub) viewGroup.findViewById(R.id.full_stub);
            stub.inflate();
        }

        final TextView titleView = (TextView) viewGroup.findViewById(R.id.question_title);

        // One size for the title: 25 on OTT, 24 on tablets, 14 otherwise.
        titleView.setTextSize(activity.isOtt ? 25f : WxUtils.isTablet(activity) ? 24f : 14f);

        final ImageView referenceView = (ImageView) viewGroup.findViewById(R.id.question_reference);
        TextView nextView = (TextView) viewGroup.findViewById(R.id.sort_next);
        final ImageView sortResultView = (ImageView) viewGroup.findViewById(R.id.sort_result);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedSortNext(exercise, sortResultView);
            }
        });
        final TextView[] sortIndexViews = {(TextView) viewGroup.findViewById(R.id.sort_index1), (TextView) viewGroup.findViewById(R.id.sort_index2),
                (TextView) viewGroup.findViewById(R.id.sort_index3), (TextView) viewGroup.findViewById(R.id.sort_index4),
                (TextView) viewGroup.findViewById(R.id.sort_index5), (TextView) viewGroup.findViewById(R.id.sort_index6)};
        sortTextViews = new CheckedTextViewNew[MAX_CHOICE];
        sortTextViews[0] = (CheckedTextViewNew) viewGroup.findViewById(R.id.sort_content1);
        sortTextViews[1] = (CheckedTextViewNew) viewGroup.findViewById(R.id.sort_content2);
        sortTextViews[2] = (CheckedTextViewNew) viewGroup.findViewById(R.id.sort_content3);
        sortTextViews[3] = (CheckedTextViewNew) viewGroup.findViewById(R.id.sort_content4);
        sortTextViews[4] = (CheckedTextViewNew) viewGroup.findViewById(R.id.sort_content5);
        sortTextViews[5] = (CheckedTextViewNew) viewGroup.findViewById(R.id.sort_content6);
        sortTextItems = new CheckedTextView[MAX_CHOICE];
        sortTextItems[0] = (CheckedTextView) viewGroup.findViewById(R.id.sort_choice1);
        sortTextItems[1] = (CheckedTextView) viewGroup.findViewById(R.id.sort_choice2);
        sortTextItems[2] = (CheckedTextView) viewGroup.findViewById(R.id.sort_choice3);
        sortTextItems[3] = (CheckedTextView) viewGroup.findViewById(R.id.sort_choice4);
        sortTextItems[4] = (CheckedTextView) viewGroup.findViewById(R.id.sort_choice5);
        sortTextItems[5] = (CheckedTextView) viewGroup.findViewById(R.id.sort_choice6);

        // Spacer rows are hidden when there are fewer than 3 or fewer than 5 items, so short lists
        // do not leave gaps.
        if(exercise.destination_sequence.size() < 3) {
            viewGroup.findViewById(R.id.space_choice1_bottom).setVisibility(View.GONE);
        }
        if(exercise.destination_sequence.size() < 5) {
            viewGroup.findViewById(R.id.space_choice3_bottom).setVisibility(View.GONE);
        }

        // Only the first destination_sequence.size() slots, index labels and chips stay visible;
        // the rest are GONE.
        for (int i = 0; i < MAX_CHOICE; i++) {
            sortIndexViews[i].setVisibility(i < exercise.destination_sequence.size() ? View.VISIBLE : View.GONE);
            sortTextViews[i].setVisibility(i < exercise.destination_sequence.size() ? View.VISIBLE : View.GONE);
            sortTextItems[i].setVisibility(i < exercise.destination_sequence.size() ? View.VISIBLE : View.GONE);
        }

        // The first source item's content_type decides whether the sources are audio ("语音") or
        // hint text.
        boolean hasAudio = exercise.source_sequence.get(0).content_type.equals("语音");
        boolean hasReference = !TextUtils.isEmpty(exercise.question.reference);
        if (hasReference) {
            audioList.add(exercise.question.reference);
        }
        // Audio order: the reference first, then for each item a number prompt from NUM_AUDIO_FILE
        // (only with more than one item and for the first six) followed by the item audio. A
        // reference R with items A and B gives [R, NUM[0], A, NUM[1], B].
        if (hasAudio) {
            for (int i = 0; i < exercise.source_sequence.size(); i++) {
                if (exercise.source_sequence.size() > 1 && i < 6) {
                    audioList.add(BaseActivity.NUM_AUDIO_FILE[i]);
                }
                if (!TextUtils.isEmpty(exercise.source_sequence.get(i).content)) {
                    audioList.add(exercise.source_sequence.get(i).content);
                }
            }
        } else {
            // Without audio, source item i becomes the hint text of slot i.
            for (int i = 0; i < exercise.source_sequence.size(); i++) {
                Exercise.ContentBean contentBean = exercise.source_sequence.get(i);
                if(activity.isOtt){
                    sortIndexViews[i].setTextSize(22);
                    sortTextViews[i].setTextSize(22);
                }
                sortTextViews[i].setHintText(contentBean.content);
            }
        }

        // The audio button appears when there is a reference or item audio, and the list plays at
        // once; nonautomaticPlay is not checked here.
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
            viewGroup.findViewById(R.id.space_voice).setVisibility(View.VISIBLE);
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
                public void onTick(Long aLong) {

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
        }
        titleView.setText(exercise.question.text);
        // One null entry per destination item, filled by clickSortChoice and read by
        // clickedSortNext.
        selectChoices = new Exercise.ContentBean[exercise.destination_sequence.size()];
        // Chip i shows destination item i. Tapping a chip places it in the current slot, and
        // tapping a slot sends its item back to the chips.
        for (int i = 0; i < exercise.destination_sequence.size() && i < sortTextItems.length; i++) {
            final Exercise.ContentBean contentBean = exercise.destination_sequence.get(i);
            choiceViews.add(sortTextItems[i]);
            sortTextItems[i].setVisibility(View.VISIBLE);
            sortTextItems[i].setText(contentBean.content);
            sortTextItems[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickSortChoice((CheckedTextView) v, contentBean);
                }
            });
            sortTextViews[i].setDraw(true,true);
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
                sortTextItems[i].setTextSize(22);
            }
        }
        if(activity.isOtt && shouldRequestFocus) {
            sortTextItems[0].requestFocus();
        }
        // Draws the initial state: empty slots showing hints, with slot currentSortIndex
        // highlighted.
        updateTextSortViews();
        return viewGroup;
    }

    /**
     * Puts each destination item into the slot given by its own index, which is the correct order,
     * and marks every chip as used. The indexes must lie within 0 to size - 1.
     */
    private void showCorrectTextChoice(Exercise exercise) {
        for (int i = 0; i < exercise.destination_sequence.size() && i < sortTextItems.length; i++) {
            final Exercise.ContentBean contentBean = exercise.destination_sequence.get(i);
            sortTextItems[i].setChecked(true);
            sortTextItems[i].setAlpha(0.5f);
            selectChoices[contentBean.index] = contentBean;
        }
        updateTextSortViews();
    }

    /**
     * Grades the ordering once. Slot i is right only when it holds the item with index i. The
     * answer array has each slot's item index or -1 when empty: for three slots holding 1, 0 and
     * nothing, Gson gives "[1,0,-1]", which is wrong, while [0,1,2] is right.
     */
    protected void clickedSortNext(Exercise exercise, ImageView sortResultView) {
        if (userClicked) {
            return;
        }

        userClicked = true;
        boolean is_correct = true;
        int[] sortAnswer = new int[selectChoices.length];
        for (int i = 0; i < selectChoices.length; i++) {
            sortAnswer[i] = selectChoices[i] == null ? -1 : selectChoices[i].index;
            if (selectChoices[i] == null || selectChoices[i].index != i) {
                is_correct = false;
            }
        }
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
        // exerciseCompleted runs only after the result icon's scale animation ends.
        AnimUtil.animScale(sortResultView,300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                exerciseCompleted();
            }
        });
    }

    /**
     * Makes the sort audio button's GIF current and plays the whole queued list in one call.
     */
    private void playSortAudio() {
        currentGif = gifDrawable;
        playAudioList(audioList);
    }

    /**
     * Only visible slots are redrawn. Each shows its placed chip's text or none (leaving the
     * hint), and only the slot at currentSortIndex is checked.
     */
    protected void updateTextSortViews() {
        if (sortTextViews == null) {
            return;
        }
        for (int i = 0; i < sortTextViews.length; i++) {
            if (sortTextViews[i].getVisibility() == View.VISIBLE) {
                if (selectChoices != null && selectChoices.length > i && selectChoices[i] != null) {
                    sortTextViews[i].setDisplayText(selectChoices[i].content);
                } else {
                    sortTextViews[i].setDisplayText(null);
                }
                sortTextViews[i].setChecked(i == currentSortIndex);
            }
        }
    }

    /**
     * The tapped slot becomes current and is emptied. The chip whose index matches the removed
     * item is unchecked and made opaque again; tapping an empty slot only moves the highlight.
     */
    protected void clickTextSortView(View v, Exercise exercise) {
        Exercise.ContentBean clickContent;
        for (int i = 0; i < sortTextViews.length; i++) {
            if (sortTextViews[i] == v) {
                currentSortIndex = i;
            }
        }
        clickContent = selectChoices[currentSortIndex];
        selectChoices[currentSortIndex] = null;
        for (int i = 0; i < exercise.destination_sequence.size(); i++) {
            if (clickContent != null && exercise.destination_sequence.get(i).index == clickContent.index) {
                sortTextItems[i].setChecked(false);
                sortTextItems[i].setAlpha(1f);
            }
        }
        updateTextSortViews();
    }

    /**
     * Toggles a text chip. A checked chip leaves whichever slot holds it. An unchecked chip goes
     * into the current slot and leaves any other slot. The highlight then jumps to the first empty
     * slot. Example: slots [A, -, -], current 1, tap B gives [A, B, -] with current 2.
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
        focusNextEmptyIndex();
        updateTextSortViews();
    }

    /**
     * Moves currentSortIndex to the first null slot; when every slot is filled it stays where it
     * was.
     */
    private void focusNextEmptyIndex() {
        if (selectChoices == null) {
            return;
        }
        for (int i = 0; i < selectChoices.length; i++) {
            if (selectChoices[i] == null) {
                currentSortIndex = i;
                break;
            }
        }
    }

    /**
     * Slots are matched by reference (==), so the ContentBean objects here must be the ones from
     * destination_sequence captured by the chip listeners.
     */
    private void selectFocusItem(Exercise.ContentBean contentBean, boolean select) {
        if (selectChoices == null) {
            return;
        }
        if (select) {
            for (int i = 0; i < selectChoices.length; i++) {
                if (i == currentSortIndex) {
                    selectChoices[i] = contentBean;
                } else if (selectChoices[i] == contentBean) {
                    selectChoices[i] = null;
                }
            }
        } else {
            for (int i = 0; i < selectChoices.length; i++) {
                if (selectChoices[i] == contentBean) {
                    selectChoices[i] = null;
                }
            }
        }
    }

    /**
     * Non-OTT image ordering uses a full-width panel built here. On OTT, inflateImgSortOtt builds
     * a half-width variant.
     */
    protected ViewGroup inflateImgSort(final Exercise exercise) {
        ViewGroup viewGroup;
        if(!activity.isOtt) {
            viewGroup = addResultView(R.layout.layout_wx_img_sort_new);
            TextView titleView = (TextView) viewGroup.findViewById(R.id.question_title);

            final ImageView referenceView = (ImageView) viewGroup.findViewById(R.id.question_reference);
            TextView nextView = (TextView) viewGroup.findViewById(R.id.sort_next);
            final ImageView sortResultView = (ImageView) viewGroup.findViewById(R.id.sort_result);
            nextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedSortNext(exercise, sortResultView);
                }
            });
            final TextView[] choiceIndexView = {(TextView) viewGroup.findViewById(R.id.sort_text1), (TextView) viewGroup.findViewById(R.id.sort_text2),
                    (TextView) viewGroup.findViewById(R.id.sort_text3), (TextView) viewGroup.findViewById(R.id.sort_text4),
                    (TextView) viewGroup.findViewById(R.id.sort_text5), (TextView) viewGroup.findViewById(R.id.sort_text6)};
            sortImageViews = new ImageView[MAX_CHOICE];
            sortImageViews[0] = (ImageView) viewGroup.findViewById(R.id.sort_content1);
            sortImageViews[1] = (ImageView) viewGroup.findViewById(R.id.sort_content2);
            sortImageViews[2] = (ImageView) viewGroup.findViewById(R.id.sort_content3);
            sortImageViews[3] = (ImageView) viewGroup.findViewById(R.id.sort_content4);
            sortImageViews[4] = (ImageView) viewGroup.findViewById(R.id.sort_content5);
            sortImageViews[5] = (ImageView) viewGroup.findViewById(R.id.sort_content6);
            sortImageItems = new CheckedImageView[MAX_CHOICE];
            sortImageItems[0] = (CheckedImageView) viewGroup.findViewById(R.id.sort_choice1);
            sortImageItems[1] = (CheckedImageView) viewGroup.findViewById(R.id.sort_choice2);
            sortImageItems[2] = (CheckedImageView) viewGroup.findViewById(R.id.sort_choice3);
            sortImageItems[3] = (CheckedImageView) viewGroup.findViewById(R.id.sort_choice4);
            sortImageItems[4] = (CheckedImageView) viewGroup.findViewById(R.id.sort_choice5);
            sortImageItems[5] = (CheckedImageView) viewGroup.findViewById(R.id.sort_choice6);

            // With exactly four items, array positions 2 and 3 point to the views with ids 4 and
            // 5, relabelled "3" and "4". The views with ids 3 and 6 then sit at positions 4 and 5
            // and are hidden by the loop below.
            if (exercise.destination_sequence.size() == 4) {
                choiceIndexView[2] = (TextView) viewGroup.findViewById(R.id.sort_text4);
                choiceIndexView[3] = (TextView) viewGroup.findViewById(R.id.sort_text5);
                choiceIndexView[4] = (TextView) viewGroup.findViewById(R.id.sort_text3);
                choiceIndexView[5] = (TextView) viewGroup.findViewById(R.id.sort_text6);
                sortImageViews[2] = (ImageView) viewGroup.findViewById(R.id.sort_content4);
                sortImageViews[3] = (ImageView) viewGroup.findViewById(R.id.sort_content5);
                sortImageViews[4] = (ImageView) viewGroup.findViewById(R.id.sort_content3);
                sortImageViews[5] = (ImageView) viewGroup.findViewById(R.id.sort_content6);
                choiceIndexView[2].setText("3");
                choiceIndexView[3].setText("4");
            }

            for (int i = 0; i < MAX_CHOICE; i++) {
                // Chips and slots past the item count are GONE, but number labels are INVISIBLE,
                // so they still take up space.
                sortImageItems[i].setVisibility(i < exercise.destination_sequence.size() ? View.VISIBLE : View.GONE);
                sortImageViews[i].setVisibility(i < exercise.destination_sequence.size() ? View.VISIBLE : View.GONE);
                choiceIndexView[i].setVisibility(i < exercise.destination_sequence.size() ? View.VISIBLE : View.INVISIBLE);
            }

            // Same spacer rule as the text ordering layout: fewer than 3 and fewer than 5 items
            // remove the spacer rows.
            if(exercise.destination_sequence.size() < 3) {
                viewGroup.findViewById(R.id.space_choice1_bottom).setVisibility(View.GONE);
            }
            if(exercise.destination_sequence.size() < 5) {
                viewGroup.findViewById(R.id.space_choice3_bottom).setVisibility(View.GONE);
            }

            // With audio, the list is queued as in inflateTextSort but without a reference, and
            // each item with audio keeps its number label visible. Without audio, each number
            // label is replaced by the source text.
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
                viewGroup.findViewById(R.id.space_voice).setVisibility(View.VISIBLE);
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
                    public void onTick(Long aLong) {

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
                for (int i = 0; i < exercise.source_sequence.size(); i++) {
                    Exercise.ContentBean contentBean = exercise.source_sequence.get(i);
                    choiceIndexView[i].setText(contentBean.content);
                }
            }
            // Chip and slot wiring matches the text ordering layout, with image chips loaded
            // through GlideUtil.
            titleView.setText(exercise.question.text);
            selectChoices = new Exercise.ContentBean[exercise.destination_sequence.size()];
            for (int i = 0; i < exercise.destination_sequence.size() && i < sortImageItems.length; i++) {
                choiceViews.add(sortImageItems[i]);
                final Exercise.ContentBean contentBean = exercise.destination_sequence.get(i);
                sortImageItems[i].setVisibility(View.VISIBLE);
                Drawable d = getContext().getResources().getDrawable(R.drawable.wx_default_icon);
                GlideUtil.loadImage(activity, contentBean.content, d, d, true, 1, sortImageItems[i]);
                sortImageItems[i].setOnClickListener(new View.OnClickListener() {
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
            // Draws the initial empty slots with slot currentSortIndex highlighted.
            updateImageSortViews();
        }else{
            viewGroup = inflateImgSortOtt(exercise);
        }
        return viewGroup;
    }

    private ViewGroup inflateImgSortOtt(final Exercise exercise) {
        // Label size falls as the item count grows: 4 items give 18 sp and 6 give 16 sp.
        int textSize = 22 - exercise.destination_sequence.size();
        // Unlike the non-OTT layout, this panel goes through addExerciseView and gets the 49
        // percent width.
        ViewGroup viewGroup = addExerciseView(R.layout.layout_wx_img_sort_ott);
        View sortView = viewGroup.findViewById(R.id.layout1);
        TextView titleView = (TextView) viewGroup.findViewById(R.id.question_title);

        final ImageView referenceView = (ImageView) viewGroup.findViewById(R.id.question_reference);
        final TextView sortNext = (TextView) viewGroup.findViewById(R.id.sort_next);
        final ImageView sortResultView = (ImageView) viewGroup.findViewById(R.id.sort_result);
        sortNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedSortNext(exercise, sortResultView);
            }
        });
        final TextView[] choiceIndexView = {(TextView) viewGroup.findViewById(R.id.sort_text1), (TextView) viewGroup.findViewById(R.id.sort_text2),
                (TextView) viewGroup.findViewById(R.id.sort_text3), (TextView) viewGroup.findViewById(R.id.sort_text4),
                (TextView) viewGroup.findViewById(R.id.sort_text5), (TextView) viewGroup.findViewById(R.id.sort_text6)};
        sortImageViews = new ImageView[MAX_CHOICE];
        sortImageViews[0] = (ImageView) viewGroup.findViewById(R.id.sort_content1);
        sortImageViews[1] = (ImageView) viewGroup.findViewById(R.id.sort_content2);
        sortImageViews[2] = (ImageView) viewGroup.findViewById(R.id.sort_content3);
        sortImageViews[3] = (ImageView) viewGroup.findViewById(R.id.sort_content4);
        sortImageViews[4] = (ImageView) viewGroup.findViewById(R.id.sort_content5);
        sortImageViews[5] = (ImageView) viewGroup.findViewById(R.id.sort_content6);
        final ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) sortView.getLayoutParams();
        // The slot row is "9:1" for six or more items and "7:1" otherwise.
        lp.dimensionRatio = WxUtils.format("%d:1", exercise.destination_sequence.size()>=6?9:7);
        sortView.setLayoutParams(lp);


        // Audio and text handling match inflateImgSort, except that text labels here also get the
        // computed size and are made visible.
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
                public void onTick(Long aLong) {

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
            for (int i = 0; i < exercise.source_sequence.size(); i++) {
                Exercise.ContentBean contentBean = exercise.source_sequence.get(i);
                choiceIndexView[i].setText(contentBean.content);
                choiceIndexView[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                choiceIndexView[i].setVisibility(View.VISIBLE);
            }
        }
        // Chips are looked up after the audio setup, but before selectChoices and their listeners
        // are created.
        sortImageItems = new CheckedImageView[MAX_CHOICE];
        sortImageItems[0] = (CheckedImageView) viewGroup.findViewById(R.id.sort_choice1);
        sortImageItems[1] = (CheckedImageView) viewGroup.findViewById(R.id.sort_choice2);
        sortImageItems[2] = (CheckedImageView) viewGroup.findViewById(R.id.sort_choice3);
        sortImageItems[3] = (CheckedImageView) viewGroup.findViewById(R.id.sort_choice4);
        sortImageItems[4] = (CheckedImageView) viewGroup.findViewById(R.id.sort_choice5);
        sortImageItems[5] = (CheckedImageView) viewGroup.findViewById(R.id.sort_choice6);
        titleView.setText(exercise.question.text);
        selectChoices = new Exercise.ContentBean[exercise.destination_sequence.size()];
        for (int i = 0; i < exercise.destination_sequence.size() && i < sortImageItems.length; i++) {
            choiceViews.add(sortImageItems[i]);
            final Exercise.ContentBean contentBean = exercise.destination_sequence.get(i);
            sortImageItems[i].setVisibility(View.VISIBLE);
            Drawable d = getContext().getResources().getDrawable(R.drawable.wx_default_icon);
            GlideUtil.loadImage(activity, contentBean.content, d, d, true, 1, sortImageItems[i]);
            sortImageItems[i].setOnClickListener(new View.OnClickListener() {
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
        // On OTT the first chip takes focus, which overrides the focus given to the audio button
        // above.
        if(activity.isOtt && shouldRequestFocus) {
            sortImageItems[0].requestFocus();
        }
        updateImageSortViews();
        return viewGroup;
    }

    /**
     * Returns true as soon as one item's content length is at least maxTextLength, and false for
     * an empty list. Each checked length is logged.
     */
    private boolean beyondMaxLength(List<Exercise.ContentBean> contents,int maxTextLength) {
        for (int i = 0; i < contents.size(); i++) {
            LoggerUtil.i("dbg content.length =  " + contents.get(i).content.length());
            if (contents.get(i).content.length() >= maxTextLength) {
                return true;
            }
        }
        return false;
    }
    /**
     * Image version of showCorrectTextChoice: every item goes to the slot at its own index, and
     * every chip is marked as used.
     */
    private void showCorrectImgChoice(Exercise exercise) {
        for (int i = 0; i < exercise.destination_sequence.size() && i < sortImageItems.length; i++) {
            final Exercise.ContentBean contentBean = exercise.destination_sequence.get(i);
            sortImageItems[i].setChecked(true);
            sortImageItems[i].setAlpha(0.5f);
            selectChoices[contentBean.index] = contentBean;
        }
        updateImageSortViews();
    }

    /**
     * Skips null slot views. A slot shows its placed image only while it is visible; visibility is
     * tested first, so hidden slots at or beyond selectChoices.length are never read. The current
     * slot gets the select background and the rest the normal one.
     */
    protected void updateImageSortViews() {
        if (sortImageViews == null) {
            return;
        }
        LoggerUtil.i("sortImageViews 长度 :" + sortImageViews.length);
        for (int i = 0; i < sortImageViews.length; i++) {
            if(sortImageViews[i] == null) {
                continue;
            }
            if (sortImageViews[i].getVisibility() == View.VISIBLE && selectChoices != null && selectChoices[i] != null) {
                GlideUtil.loadImage(activity, selectChoices[i].content,0,0,false,1, sortImageViews[i]);
            } else {
                sortImageViews[i].setImageDrawable(null);
            }
            if (i == currentSortIndex) {
                sortImageViews[i].setBackgroundResource(R.drawable.wx_sort_img_select_bg);
            } else {
                sortImageViews[i].setBackgroundResource(R.drawable.wx_sort_img_normal_bg);
            }
        }
    }

    /**
     * Image version of clickTextSortView. The tapped slot becomes current and is emptied inside
     * the loop, and the matching chip is unchecked.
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
        for (int i = 0; i < exercise.destination_sequence.size(); i++) {
            if (clickContent != null && exercise.destination_sequence.get(i).index == clickContent.index) {
                sortImageItems[i].setChecked(false);
                sortImageItems[i].setAlpha(1f);
            }
        }
        updateImageSortViews();
    }

    /**
     * Image chip toggle, the same logic as the text version but redrawing the image slots.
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
     * 填空题处理
     * @param exercise
     */
    private void inflateInput(Exercise exercise) {
        // "文字" and "字母" share the letter keyboard, with spell true for "字母", and "数字" uses the
        // number pad.
        switch (exercise.sub_type) {
            case "文字":
                inflateTextInput(exercise,false);
                break;
            case "字母":
                inflateTextInput(exercise,true);
                break;
            case "数字":
                inflateMathInput(exercise);
                break;
        }
    }

    /**
     * Relies on textInputView from inflateQuestion1. The template comes from the question's input,
     * or from a text attach when input is empty. The keyboard reports to the question panel's
     * result icon.
     */
    protected void inflateTextInput(Exercise exercise,boolean spell) {
        textInputView.setOtt(activity.isOtt);
        textInputView.setWxNewVersion(true);
        if (!TextUtils.isEmpty(exercise.question.input)) {
            LoggerUtil.d("textInputView input: " + exercise.question.input);
            textInputView.setText(exercise.question.input,spell);
        } else if (!TextUtils.isEmpty(exercise.question.attach) && exercise.question.attach_type.equals("文字")) {
            LoggerUtil.d("textInputView attach: " + exercise.question.attach);
            textInputView.setText(exercise.question.attach,spell);
        }
        inflateKeyboard(resultView);
    }

    /**
     * The keyboard panel is inflated once. addExerciseView queues it the first time, and later
     * exercises re-queue the same panel. Listeners and the caps state are rebound on every call,
     * so they use the current resultView and textInputView.
     */
    protected void inflateKeyboard(final ImageView resultView) {
        if (keyboardView == null) {
            keyboardView = addExerciseView(R.layout.layout_wx_input2_keyboard_new);
        } else {
            viewsToAdd.add(keyboardView);
        }
        final ViewGroup viewGroup = keyboardView;
        TextView nextView = (TextView) viewGroup.findViewById(R.id.input_next);
        // Order must match CHARS: key i types CHARS[i] or CHARS_UPPER[i], so index 14 is the o key
        // focused on OTT.
        final TextView[] keyView = {(TextView) viewGroup.findViewById(R.id.key_a), (TextView) viewGroup.findViewById(R.id.key_b), (TextView) viewGroup.findViewById(R.id.key_c),
                (TextView) viewGroup.findViewById(R.id.key_d), (TextView) viewGroup.findViewById(R.id.key_e), (TextView) viewGroup.findViewById(R.id.key_f),
                (TextView) viewGroup.findViewById(R.id.key_g), (TextView) viewGroup.findViewById(R.id.key_h), (TextView) viewGroup.findViewById(R.id.key_i),
                (TextView) viewGroup.findViewById(R.id.key_j), (TextView) viewGroup.findViewById(R.id.key_k), (TextView) viewGroup.findViewById(R.id.key_l),
                (TextView) viewGroup.findViewById(R.id.key_m), (TextView) viewGroup.findViewById(R.id.key_n), (TextView) viewGroup.findViewById(R.id.key_o),
                (TextView) viewGroup.findViewById(R.id.key_p), (TextView) viewGroup.findViewById(R.id.key_q), (TextView) viewGroup.findViewById(R.id.key_r),
                (TextView) viewGroup.findViewById(R.id.key_s), (TextView) viewGroup.findViewById(R.id.key_t), (TextView) viewGroup.findViewById(R.id.key_u),
                (TextView) viewGroup.findViewById(R.id.key_v), (TextView) viewGroup.findViewById(R.id.key_w), (TextView) viewGroup.findViewById(R.id.key_x),
                (TextView) viewGroup.findViewById(R.id.key_y), (TextView) viewGroup.findViewById(R.id.key_z), (TextView) viewGroup.findViewById(R.id.key_quot),
                (TextView) viewGroup.findViewById(R.id.key_dash), (TextView) viewGroup.findViewById(R.id.key_space)};
        final CheckedImageView capsView = (CheckedImageView) viewGroup.findViewById(R.id.key_caps);
        TextView delView = (TextView) viewGroup.findViewById(R.id.key_del);
        // Caps starts off on every exercise, and the labels are reset to lower case to match.
        capsView.setSelected(false);
        capsView.setChecked(false);
        changeKeyboard(false, keyView);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedTextInputNext(resultView);
            }
        });
        for (int i = 0; i < keyView.length; i++) {
            final int index = i;
            keyView[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.playSound("键盘按键.ogg");
                    // The caps state is read at click time, so one listener covers both cases.
                    textInputView.input(capsView.isChecked() ? CHARS_UPPER[index] : CHARS[index]);
                }
            });
        }

        if (activity.isOtt && shouldRequestFocus) {
            keyView[14].requestFocus();
        }

        capsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playSound("键盘按键.ogg");
                // Flips selected and checked to the same new value, then relabels the keys for it.
                capsView.setSelected(!capsView.isChecked());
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
     * Relabels every key from the chosen array. The last key is then renamed "空格"; this must come
     * after the loop, which wrote a blank space into it.
     */
    private void changeKeyboard(boolean uppercase, final TextView[] keyView) {
        for (int i = 0; i < CHARS.length; i++) {
            keyView[i].setText(String.valueOf(uppercase ? CHARS_UPPER[i] : CHARS[i]));
        }
        keyView[keyView.length - 1].setText("空格");
    }

    /**
     * Grades the typed text once. The icon is set and shown before the answer is submitted, and
     * exerciseCompleted waits for the icon's scale animation.
     */
    protected void clickedTextInputNext(ImageView resultView) {
        if (userClicked) {
            return;
        }

        userClicked = true;
        boolean correct = textInputView.checkCorrect();
        if (correct) {
            activity.playSound("03热身PK-正确.mp3");
            resultView.setImageResource(R.drawable.wx_exercise_right);
        } else {
            activity.playSound("03热身PK-错误.mp3");
            resultView.setImageResource(R.drawable.wx_exercise_wrong);
        }
        resultView.setVisibility(View.VISIBLE);
        String user_answer = textInputView.getInputText();
        submitExercise(correct, user_answer);
        AnimUtil.animScale(resultView,300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                exerciseCompleted();
            }
        });
    }

    /**
     * Builds the number pad. Keys 0 to 9 type DIGITS[i], key 10 types a dot and key 11 deletes.
     * The input view is mathView from the question panel, so inflateQuestion1 must have run.
     */
    protected ViewGroup inflateMathInput(final Exercise exercise) {
        final ViewGroup viewGroup = addExerciseView(R.layout.layout_wx_input1_new);
        mathView.setWxNewVersion(true);

        final TextView[] keyView = {(TextView) viewGroup.findViewById(R.id.key_0), (TextView) viewGroup.findViewById(R.id.key_1), (TextView) viewGroup.findViewById(R.id.key_2),
                (TextView) viewGroup.findViewById(R.id.key_3), (TextView) viewGroup.findViewById(R.id.key_4), (TextView) viewGroup.findViewById(R.id.key_5),
                (TextView) viewGroup.findViewById(R.id.key_6), (TextView) viewGroup.findViewById(R.id.key_7), (TextView) viewGroup.findViewById(R.id.key_8),
                (TextView) viewGroup.findViewById(R.id.key_9), (TextView) viewGroup.findViewById(R.id.key_dot), (TextView) viewGroup.findViewById(R.id.key_del)};
        TextView nextView = (TextView) viewGroup.findViewById(R.id.input_next);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playSound("键盘按键.ogg");
                clickedMathInputNext(resultView);
            }
        });

        // Same template precedence as inflateTextInput: the input string first, then a text
        // attach.
        if (!TextUtils.isEmpty(exercise.question.input)) {
            LoggerUtil.d("mathView input: " + exercise.question.input);
            mathView.setText(exercise.question.input);
            mathView.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(exercise.question.attach) && exercise.question.attach_type.equals("文字")) {
            LoggerUtil.d("mathView attach: " + exercise.question.attach);
            mathView.setText(exercise.question.attach);
            mathView.setVisibility(View.VISIBLE);
        }
        // Digits 1 to 9 enter choiceViews inside the loop and 0 is appended after it, so
        // selectIndex positions 0 to 8 press 1 to 9 and position 9 presses 0.
        for (int i = 0; i < 12; i++) {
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

        // On OTT, key index 6, the digit 6 key, takes focus.
        if(activity.isOtt && shouldRequestFocus) {
            keyView[6].requestFocus();
        }
        choiceViews.add(keyView[0]);
        return viewGroup;
    }

    /**
     * Grades the number answer once. The text is read and submitted before the icon is shown;
     * completion waits for the scale animation.
     */
    protected void clickedMathInputNext(ImageView resultView) {
        if (userClicked) {
            return;
        }

        userClicked = true;
        String user_answer = mathView.getInputText();
        boolean correct = mathView.checkCorrect();

        submitExercise(correct, user_answer);
        if (correct) {
            activity.playSound("03热身PK-正确.mp3");
            resultView.setImageResource(R.drawable.wx_exercise_right);
        } else {
            activity.playSound("03热身PK-错误.mp3");
            resultView.setImageResource(R.drawable.wx_exercise_wrong);
        }
        resultView.setVisibility(View.VISIBLE);
        AnimUtil.animScale(resultView,300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                exerciseCompleted();
            }
        });
    }

    /**
     * Skipped while the activity is gone, a recording runs or the activity is paused. A cached
     * local copy is played when FileUtil has one; otherwise the URL is parsed as a remote source.
     */
    public void playAudio(String url) {
        if (activity != null && !isAudioScore && !activity.isPaused) {
            LoggerUtil.d("playAudio: " + url);
            File file = FileUtil.getCachedFile(activity, url);
            activity.getExoUtil().play(file.exists() ? Uri.fromFile(file) : Uri.parse(url));
        }
    }

    /**
     * 播放排序题音频
     * @param urls
     */
    private void playAudioList(List<String> urls) {
        // Same skip rules as playAudio, and an empty list plays nothing.
        if (activity == null || isAudioScore || activity.isPaused || urls.isEmpty()) {
            return;
        }
        Uri[] uris = new Uri[urls.size()];
        for (int i = 0; i < uris.length; i++) {
            String url = urls.get(i);
            LoggerUtil.d("playAudioList: " + url);
            File file = FileUtil.getCachedFile(activity, url);
            uris[i] = file.exists() ? Uri.fromFile(file) : Uri.parse(url);
        }
        // All sources go to the player in one call so they play in order.
        activity.getExoUtil().play(uris);
    }

    @Override
    public void playStateChange(boolean playWhenReady, int playbackState) {
        // Any state other than ready with playWhenReady stops and parks the current GIF, using the
        // same rest frames as resetCurrentGif.
        super.playStateChange(playWhenReady,playbackState);
        // 3: 播放器就绪
        if (playbackState == ExoUtil.STATE_READY && playWhenReady) {
            if (currentGif != null) {
                currentGif.start();
            }
        } else {
            if (currentGif != null) {
                currentGif.stop();
                if (currentGif == audioScoreGif) {
                    currentGif.seekToFrame(currentGif.getNumberOfFrames() - 1);
                } else {
                    currentGif.seekToFrame(0);
                }
            }
        }
    }

    /**
     * Focuses and clicks the answer target at a position in choiceViews. Negative, out-of-range or
     * null entries are ignored. In the judge layout 0 and 1 are the two buttons; on the number pad
     * 9 is the 0 key.
     */
    public void selectIndex(int selectIndex) {
        if(choiceViews.size() > 0 && selectIndex < choiceViews.size()) {
            if(selectIndex < 0 || choiceViews.get(selectIndex) == null) {
                return;
            }
            choiceViews.get(selectIndex).requestFocus();
            choiceViews.get(selectIndex).performClick();
        }
    }
}
