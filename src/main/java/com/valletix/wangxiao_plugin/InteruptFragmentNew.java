/*
 * Runs a timed, two-group exercise round inside the hosting activity. After the view is built, it
 * animates in the exercise panel, timer and two group avatar grids, then loads exercises one at a
 * time by index and reports each answer to the activity while accumulating correct/incorrect flags
 * and elapsed time. FinishExerciseEvent and NewEnterEvent messages update the two group rosters,
 * their finish lists, grid badges, completion counts and per-user result lists. When the last
 * exercise is passed or the local user's finish event arrives, showFinishLayout swaps the exercise
 * area for a summary built once. For read-aloud exercises, speech engine callbacks fill evalResult
 * and scoreMap, and submitAudioScore submits the best attempt; topGroup and bottomGroup are
 * resolved lazily by getTopGroup before any roster code reads them.
 */
package com.valletix.wangxiao_plugin;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valletix.wangxiao_base.HeadGridView;
import com.valletix.wangxiao_base.LabelView;
import com.jalrorix.commonlib.model.EvalResult;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Spanny;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.WangXiaoActivity;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.bean.UserResultInfo;
import com.jalrorix.wangxiao.event.FinishExerciseEvent;
import com.jalrorix.wangxiao.event.NewEnterEvent;
import com.jalrorix.wangxiao.util.RxTimerUtil;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.view.JumpingSizeSpan;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class InteruptFragmentNew extends BaseExerciseFragmentNew {

    /**
     * Scroll container around the exercise frame; finishInflate and the scroll helpers move it,
     * and its inner height sizes the summary view.
     */
    private ScrollView exerciseScrollView;
    /**
     * rightPanel and timerBg are slide-transition targets in showExerciseAnim and are made visible
     * there.
     */
    protected View rightPanel;
    protected View timerBg;
    private View interuptTimerIcon;
    private TextView interuptTimerView;
    private LabelView interuptTitleView;
    protected ImageView interuptVs;
    /**
     * Grid 1 and its header, title and count views show topGroup; grid 2 and its views show
     * bottomGroup. Cell index in each grid equals the user's index in topUsers or bottomUsers.
     */
    protected HeadGridView interuptGroup1;
    protected ImageView interuptGroup1Head;
    protected LabelView interuptGroup1Title;
    protected LabelView interuptGroup1Number;
    protected HeadGridView interuptGroup2;
    protected ImageView interuptGroup2Head;
    protected LabelView interuptGroup2Title;
    protected LabelView interuptGroup2Number;
    private ViewGroup rootView;
    private View interruptContentLayout;

    /**
     * Assigned only in the group-summary branch of showFinishLayout, so they stay null for the
     * big-class summary and before it; updateUserResultInfo checks the left one before writing
     * both.
     */
    private TextView tvLeftCompleteNum;
    private TextView tvRightCompleteNum;

    /**
     * Rosters per group: showRightPanel fills and sorts them, later joiners are appended, so a
     * user's list index stays stable and doubles as its grid cell index.
     */
    private List<Room.User> topUsers = new ArrayList<>();
    private Room.Group topGroup;
    List<Room.User> bottomUsers = new ArrayList<>();
    private Room.Group bottomGroup;
    /**
     * Users whose finish event has arrived, guarded by contains so repeated events never raise the
     * count; these sizes are the numerators of every completion label.
     */
    private List<Room.User> topFinishUsers = new ArrayList<>();
    private List<Room.User> bottomFinishUsers = new ArrayList<>();
    /**
     * Per-user results for topGroup and bottomGroup; they accumulate from the first event even
     * before the adapters exist, and showFinishLayout hands these same lists to the adapters.
     */
    private List<UserResultInfo> myGroupResultInfos = new ArrayList<>();
    private List<UserResultInfo> elseGroupResultInfos = new ArrayList<>();

    /**
     * time_consume from the local user's finish event; 0 means not yet received, in which case the
     * summary leaves the time text empty until updateUserResultInfo fills it.
     */
    private long serverConsumeTime;
    TextView tvConsumeTime;
    private UserResultAdapter myGroupResultAdapter;
    private UserResultAdapter elseGroupResultAdapter;
    private LinearLayoutManager myGroupLayoutManager;
    private LinearLayoutManager elseGroupLayoutManager;

    /**
     * Set by submitExercise across all exercises of the round; getResultByScore maps the pair to
     * the summary result type.
     */
    private boolean hasTrue;
    private boolean hasFalse;

    /**
     * Sum of locally measured per-exercise durations in milliseconds; shown only in the big-class
     * summary.
     */
    private long consumeTime;

    /**
     * Makes showExercise run once, since it can be reached from both the transition end listener
     * and the fallback timer.
     */
    private boolean exerciseShow;
    /**
     * Set once the summary is built; it blocks rebuilding it and switches finish events to playing
     * result sounds.
     */
    private boolean isFinished;

    /**
     * Latest non-exception engine result for the current exercise; resetExercise clears it, and
     * submitAudioScore does nothing while it is null.
     */
    private EvalResult evalResult;

    /**
     * Index into exerciseList; callers set it before showExercise, and exerciseCompleted advances
     * it through nextExercise.
     */
    private int currentIndex;

    /**
     * Must be set before showExercise runs: nextExercise treats a null list as having no next
     * exercise and goes straight to the finish path.
     */
    @Keep
    public void setExerciseList(List<Exercise> exerciseList) {
        this.exerciseList = exerciseList;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    private List<Exercise> exerciseList;

    /**
     * Start stamp of the current exercise, taken in resetExercise; submitExercise subtracts it to
     * get the time spent.
     */
    private long currentStartTime;

    /**
     * Single point through which the countdown text is written, so subclasses can override how it
     * is shown.
     */
    protected void setTimerText(CharSequence text) {
        interuptTimerView.setText(text);
    }

    @Override
    @Keep
    public void onStageTimeTick(Schedule.Stage stage, int secondsUtilFinish) {
        super.onStageTimeTick(stage, secondsUtilFinish);
        if (activity == null) {
            return;
        }

        if (activity.isCurrentStage("中断答题中")) {
            if (interuptTimerView != null) {
                // In the last five seconds, the text becomes "00:0" plus the digit with a 1.8x
                // jumping span, e.g. 3 seconds left shows "00:03" with the 3 animating over 500
                // ms.
                if (secondsUtilFinish <= 5) {
                    Spanny time = new Spanny("00:0").append(String.valueOf(secondsUtilFinish),
                            new JumpingSizeSpan(interuptTimerView, 1.8f, 500L));
                    setTimerText(time);
                    // At one or zero seconds, a recorded but unsubmitted score is sent. Disabling
                    // the submit view first means a following tick sees it disabled and does not
                    // submit again.
                    if (secondsUtilFinish <= 1) {
                        if (getAudioScoreSubmitView() != null && getAudioScoreSubmitView().isEnabled()) {
                            if (evalResult != null) {
                                getAudioScoreSubmitView().setEnabled(false);
                                submitAudioScore();
                            }
                        }
                    }
                } else {
                    setTimerText(WxUtils.makeTimeString(secondsUtilFinish));
                }
            }
            if (activity.getScreenMode() == 0) {
                activity.changeFullscreen();
            }
            activity.showStatusBar(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops audio playback and clears the pending evaluation when the fragment is destroyed.
        resetExercise();
    }

    /**
     * Inflates through the base class's chooseLayoutInflater rather than the given inflater,
     * without attaching to the container.
     */
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = chooseLayoutInflater(inflater);
        return layoutInflater.inflate(R.layout.fragment_wx_interupt_new, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rootView is the scene root for the entrance transition; making it clickable lets it
        // consume touches instead of passing them to views beneath.
        rootView = (ViewGroup) view.findViewById(R.id.interupt_root_layout);

        rootView.setClickable(true);

        interuptTimerView = (TextView) view.findViewById(R.id.interupt_timer);
        interuptTimerIcon = view.findViewById(R.id.interupt_left_space);
        interuptTitleView = (LabelView) view.findViewById(R.id.interupt_title);
        interuptVs = (ImageView) view.findViewById(R.id.interupt_vs);

        exerciseScrollView = (ScrollView) view.findViewById(R.id.exercise_frame_bg);
        ViewGroup exerciseLayout = (ViewGroup) view.findViewById(R.id.exercise_frame);

        Group group = (Group) view.findViewById(R.id.gp_right_panel);
        group.setVisibility(View.GONE);

        // Hands the frame to the base class; exercises are inflated into it and showFinishLayout
        // later replaces its children with the summary.
        setExerciseLayout(exerciseLayout);

        View interupt_back = view.findViewById(R.id.interupt_back);
        View ivScreenShot = view.findViewById(R.id.screenShot);

        // On OTT both the back and screenshot buttons are hidden; otherwise back routes to the
        // activity, and screenshot appears only when interruptCut is set.
        if (activity.isOtt) {
            interupt_back.setVisibility(View.GONE);
            ivScreenShot.setVisibility(View.GONE);
        } else {
            interupt_back.setVisibility(View.VISIBLE);
            interupt_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backPressed();
                }
            });

            if (activity.interruptCut) {
                ivScreenShot.setVisibility(View.VISIBLE);
                ivScreenShot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity != null) {
                            activity.onScreenCut();
                        }
                    }
                });
            }
        }


        interuptGroup1 = (HeadGridView) view.findViewById(R.id.wx_interrupt_group1);
        interuptGroup2 = (HeadGridView) view.findViewById(R.id.wx_interrupt_group2);
        // Grid capacity: the room user count is clamped to 10..18, then halved rounding up, e.g. 7
        // users give 10 and 5 cells per grid, 15 give 8, 25 give 18 and 9. A count of 0 leaves the
        // grids at their default size.
        int totalCount = activity.getRoomUserCount();
        if (totalCount != 0) {
            if (totalCount < 10) {
                totalCount = 10;
            }
            if (totalCount > 18) {
                totalCount = 18;
            }
            int groupCount = ((totalCount + 1) / 2);
            interuptGroup1.setSize(groupCount);
            interuptGroup2.setSize(groupCount);
        }
        rightPanel = view.findViewById(R.id.user_frame_bg);
        timerBg = view.findViewById(R.id.interupt_timer_bg);
        interuptGroup1Head = (ImageView) view.findViewById(R.id.group1_header);
        interuptGroup1Title = (LabelView) view.findViewById(R.id.group1_title);
        interuptGroup1Number = (LabelView) view.findViewById(R.id.group1_number);
        interuptGroup2Head = (ImageView) view.findViewById(R.id.group2_header);
        interuptGroup2Title = (LabelView) view.findViewById(R.id.group2_title);
        interuptGroup2Number = (LabelView) view.findViewById(R.id.group2_number);

        interruptContentLayout = view.findViewById(R.id.interruptContentLayout);

        // OTT uses a fixed 210 dp timer background, 18 sp text and a solid green background;
        // tablets get fixed aspect ratios for the timer background and icon instead.
        if (activity.isOtt) {//ott
            ViewGroup.LayoutParams layoutParams = timerBg.getLayoutParams();
            layoutParams.width = Utils.dp2px(activity, 210);
            timerBg.setLayoutParams(layoutParams);

            interuptTimerView.setTextSize(18);
            interruptContentLayout.setBackgroundColor(0xff66bb6a);
        } else {
            if (Utils.isTablet(activity)) {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) timerBg.getLayoutParams();
                layoutParams.dimensionRatio = "385:53";
                timerBg.setLayoutParams(layoutParams);

                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) interuptTimerIcon.getLayoutParams();
                lp.dimensionRatio = "31:34";
                lp.matchConstraintPercentHeight = 0.04f;
                interuptTimerIcon.setLayoutParams(lp);
            }
            interruptContentLayout.setBackgroundResource(R.drawable.wx_interupt_bg);
        }

        // Starts the entrance animation after 300 ms; the null check covers the fragment being
        // detached while the timer ran.
        new RxTimerUtil().timer(300, new RxTimerUtil.IRxNext() {
            @Override
            public void onTick(Long number) {

            }

            @Override
            public void onFinish() {
                if (activity == null) {
                    return;
                }
                showExerciseAnim();
            }
        });
    }

    /**
     * Rebuilds both rosters from the room's user list. All four lists are cleared first, so
     * completion counts restart at 0. Users whose group matches neither group are dropped. Each
     * list is sorted, and every avatar is loaded into the cell matching its index.
     */
    protected void showRightPanel() {
        List<Room.User> users = activity.getRoomData().users;
        LoggerUtil.d("showRightPanel: " + users);
        // Group ids must be resolved before partitioning, since the loop compares against topGroup
        // and bottomGroup.
        getTopGroup();
        topUsers.clear();
        bottomUsers.clear();
        topFinishUsers.clear();
        bottomFinishUsers.clear();

        for (Room.User user : users) {
            if (user.group == topGroup.id) {
                topUsers.add(user);
            } else if (user.group == bottomGroup.id){
                bottomUsers.add(user);
            }
        }

        Collections.sort(topUsers);
        Collections.sort(bottomUsers);

        LoggerUtil.d("showRightPanel: topUsers = " + topUsers + ", bottomUsers = " + bottomUsers);

        // Same default icon serves as placeholder and error image for every avatar and group logo
        // below.
        Drawable d = getContext().getResources().getDrawable(R.drawable.wx_default_icon);

        for (int i = 0; i < topUsers.size(); i++) {
            Room.User user = topUsers.get(i);
            // Index is captured per iteration so each asynchronous image load fills its own cell,
            // whatever order the loads finish in.
            final int index = i;
            GlideUtil.loadDrawable(activity, user.head_img, d, d, false, 1, new GlideUtil.Callback() {
                @Override
                public void onResourceReady(Drawable resource) {
                    interuptGroup1.showImageAtIndex(index, resource);
                }
            });
            interuptGroup1.showCornerViewAtIndex(i, R.drawable.wx_fenzu_header_stroke);
        }

        for (int i = 0; i < bottomUsers.size(); i++) {
            Room.User user = bottomUsers.get(i);
            final int index = i;
            GlideUtil.loadDrawable(activity, user.head_img, d, d, false, 1, new GlideUtil.Callback() {
                @Override
                public void onResourceReady(Drawable resource) {
                    interuptGroup2.showImageAtIndex(index, resource);
                }
            });
            interuptGroup2.showCornerViewAtIndex(i, R.drawable.wx_fenzu_header_stroke);
        }

        GlideUtil.loadImage(activity, topGroup.img, d, d, false,1, interuptGroup1Head);
        interuptGroup1Title.setText(topGroup.name);
        interuptGroup1Number.setText(WxUtils.format("已完成：%d/%d人", topFinishUsers.size(), topUsers.size()));

        GlideUtil.loadImage(activity, bottomGroup.img, d, d, false,1, interuptGroup2Head);
        interuptGroup2Title.setText(bottomGroup.name);
        interuptGroup2Number.setText(WxUtils.format("已完成：%d/%d人", bottomFinishUsers.size(), bottomUsers.size()));
    }

    /**
     * On newer devices, a delayed transition is begun before the visibility changes so they
     * animate: slides for the panels and fades delayed by 150 ms for the text and grids. On old
     * devices views appear at once and the exercise loads immediately.
     */
    private void showExerciseAnim(){
        if (!activity.isOldDevice()) {
            TransitionSet set = new TransitionSet();
            set.addTransition(new Slide(Gravity.LEFT).addTarget(exerciseScrollView));
            set.addTransition(new Slide(Gravity.RIGHT).addTarget(rightPanel));
            set.addTransition(new Slide(Gravity.TOP).addTarget(timerBg));
            set.addTransition(new Slide(Gravity.RIGHT).addTarget(interuptVs));
            set.addTransition(new Fade().addTarget(interuptTimerView).setStartDelay(150));
            set.addTransition(new Fade().addTarget(interuptTimerIcon).setStartDelay(150));
            set.addTransition(new Fade().addTarget(interuptTitleView).setStartDelay(150));
            set.addTransition(new Fade().addTarget(interuptGroup1).setStartDelay(150));
            set.addTransition(new Fade().addTarget(interuptGroup2).setStartDelay(150));
            set.addListener(new Transition.TransitionListenerAdapter() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    showExercise();
                }
            });
            // Must come before the setVisibility calls below; the transition captures the current
            // state now and animates to whatever is set afterwards.
            TransitionManager.beginDelayedTransition(rootView, set);
        }
        exerciseScrollView.setVisibility(View.VISIBLE);
        rightPanel.setVisibility(View.VISIBLE);
        timerBg.setVisibility(View.VISIBLE);
        interuptVs.setVisibility(View.VISIBLE);
        interuptTimerView.setVisibility(View.VISIBLE);
        interuptTimerIcon.setVisibility(View.VISIBLE);
        interuptTitleView.setVisibility(View.VISIBLE);
        interuptGroup1.setVisibility(View.VISIBLE);
        interuptGroup2.setVisibility(View.VISIBLE);
        if (activity.isOldDevice()) {
            showExercise();
        } else {
            // Fallback that loads the exercise after 1 s even if the transition end callback does
            // not arrive; exerciseShow makes the later of the two calls a no-op.
            new RxTimerUtil().timer(1000, new RxTimerUtil.IRxNext() {
                @Override
                public void onTick(Long number) {

                }

                @Override
                public void onFinish() {
                    showExercise();
                }
            });
        }
    }

    /**
     * Loads the current exercise once, then fills the group panel unless it is a big class; old
     * devices wait 2 s before showRightPanel.
     */
    protected void showExercise() {
        if (exerciseShow) {
            return;
        }
        // Flag is set before the activity check, so a call made while detached still uses up the
        // single run.
        exerciseShow = true;
        if (activity == null) {
            return;
        }
        nextExercise(currentIndex);

        if (activity.isBigClass) {
            return;
        }

        if (activity.isOldDevice()) {
            new RxTimerUtil().timer(2000, new RxTimerUtil.IRxNext() {
                @Override
                public void onTick(Long number) {

                }

                @Override
                public void onFinish() {
                    if (activity == null) {
                        return;
                    }
                    showRightPanel();
                }
            });
        } else {
            showRightPanel();
        }
    }

    protected void updateExerciseIndex() {
        // Shows a 1-based position, e.g. currentIndex 0 of 3 exercises gives "第1题 共3题";
        // exerciseList must be non-null here.
        if (interuptTitleView != null)
            interuptTitleView.setText(WxUtils.format("第%d题 共%d题", currentIndex + 1, exerciseList.size()));
    }

    @Override
    protected void finishInflate() {
        exerciseScrollView.scrollTo(0, 0);
        if (activity != null && canScroll()) {
            if (scrollBottom) {
                scrollBottom(500);
            } else {
                scrollBottom(100);
                scrollTop(500);
            }
        }
    }

    /**
     * Posted on the base class handler with a delay so the scroll happens after the new content
     * has been laid out.
     */
    private void scrollTop(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exerciseScrollView.fullScroll(View.FOCUS_UP);
            }
        }, delay);
    }

    private void scrollBottom(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exerciseScrollView.fullScroll(View.FOCUS_DOWN);
            }
        }, delay);
    }

    /**
     * Counts content as scrollable only when it exceeds the viewport by more than 50 dp, e.g. at
     * density 2 a viewport of 800 px and child of 880 px gives 800 < 780, which is false, so it
     * does not scroll.
     */
    private boolean canScroll() {
        View childView = exerciseScrollView.getChildAt(0);
        if (childView != null) {
            int childHeight = childView.getHeight();
            return exerciseScrollView.getHeight() < childHeight - Utils.dp2px(activity, 50);
        }
        return false;
    }

    /**
     * Clears per-exercise state first, then routes by index: past the last item or a null list
     * goes to noNextExercise; a negative index goes to noPrevExercise; otherwise the index is
     * stored, the title updated and the exercise parsed.
     */
    protected void nextExercise(int index) {
        resetExercise();
        if (exerciseList != null && index <= exerciseList.size() - 1) {
            if (index < 0) {
                noPrevExercise();
            } else {
                currentIndex = index;
                updateExerciseIndex();
                Exercise exercise = getCurrentExercise();
                parseCurrentExercise(exercise);
            }
        } else {
            noNextExercise();
        }
    }

    protected void noPrevExercise() {

    }

    /**
     * End of the list. A school instructor with no students jumps two stages ahead instead of
     * showing a summary; otherwise groups are resolved and the summary is shown.
     */
    protected void noNextExercise() {
        if (activity == null || isFinished) {
            return;
        }
        if (activity.isSchoolInstructor) {
            if (activity.noStudent()) {
                activity.enterStage(activity.getCurrentStage().index + 2);
                return;
            }
        }
        getTopGroup();
        showFinishLayout();

    }

    /**
     * Builds the summary once. Big-class students get a result icon, text and summed local time.
     * Everyone else gets the two-group layout with completion counts, names, logos and the server
     * time if known. The built view then slides into the exercise frame, replacing its content.
     */
    private void showFinishLayout() {
        if (activity == null || isFinished) {
            return;
        }
        isFinished = true;
        ViewGroup resultView;
        if (activity.isBigClass && !activity.isSchoolInstructor) {//大班课
            resultView = addResultView(R.layout.interupt_finish_exercises_big_class);
            ImageView ivResult = (ImageView) resultView.findViewById(R.id.wx_interrupt_iv_result);
            TextView wx_interrupt_tv_result = (TextView) resultView.findViewById(R.id.wx_interrupt_tv_result);
            TextView wx_interrupt_tv_time = (TextView) resultView.findViewById(R.id.wx_interrupt_tv_time);

            // Type 0 means every answer was correct, 1 means none was correct (including when
            // nothing was submitted) and 2 means mixed.
            int type = getResultByScore();
            int resultImg;
            if (type == 0) {
                resultImg = R.drawable.wx_interrupt_icon_true;
            } else if (type == 1) {
                resultImg = R.drawable.wx_interrupt_icon_false;
            } else {
                resultImg = R.drawable.wx_interrupt_icon_tf;
            }
            ivResult.setImageResource(resultImg);

            String result;
            if (type == 0) {
                result = "回答正确";
            } else if (type == 1) {
                result = "回答错误";
            } else {
                result = "部分正确";
            }
            wx_interrupt_tv_result.setText(result);
            DecimalFormat fnum = new DecimalFormat("0.0");
            // Milliseconds shown with one decimal place, e.g. 12345 becomes "12.3s".
            String consumeStr = fnum.format(consumeTime / 1000f) + "s";
            wx_interrupt_tv_time.setText(Utils.format("耗时: %s", consumeStr));
        } else {
            resultView = addResultView(R.layout.layout_wx_interupt_finish_exercises_new);
            tvLeftCompleteNum = (TextView) resultView.findViewById(R.id.tv_left_complete_num);
            tvRightCompleteNum = (TextView) resultView.findViewById(R.id.tv_right_complete_num);

            ImageView ivGroupLeft = (ImageView) resultView.findViewById(R.id.iv_group_left);
            ImageView ivGroupRight = (ImageView)resultView.findViewById(R.id.iv_group_right);
            ImageView ivResult = (ImageView) resultView.findViewById(R.id.iv_result);
            TextView tvResultType = (TextView) resultView.findViewById(R.id.tv_result);
            tvConsumeTime = (TextView) resultView.findViewById(R.id.tv_time);
            TextView tvGroupName1 = (TextView) resultView.findViewById(R.id.tv_group_name_left);
            TextView tvGroupName2 = (TextView) resultView.findViewById(R.id.tv_group_name_right);
            int type = getResultByScore();
            int resultImg;
            if (type == 0) {
                resultImg = R.drawable.wx_interrupt_icon_true;
            } else if (type == 1) {
                resultImg = R.drawable.wx_interrupt_icon_false;
            } else {
                resultImg = R.drawable.wx_interrupt_icon_tf;
            }
            ivResult.setImageResource(resultImg);
            String result;
            if (type == 0) {
                result = "回答正确";
            } else if (type == 1) {
                result = "回答错误";
            } else {
                result = "部分正确";
            }
            tvResultType.setText(result);
            if (serverConsumeTime != 0) {
                DecimalFormat fnum = new DecimalFormat("0.0");
                String consumeStr = fnum.format(serverConsumeTime / 1000f) + "s";
                tvConsumeTime.setText(Utils.format("耗时: %s", consumeStr));
            }
            tvLeftCompleteNum.setText("已完成: " + topFinishUsers.size() + "/" + topUsers.size());
            tvRightCompleteNum.setText("已完成: " + bottomFinishUsers.size() + "/" + bottomUsers.size());
            tvGroupName1.setText(topGroup.name);
            tvGroupName2.setText(bottomGroup.name);
            GlideUtil.loadImage(resultView.getContext(), topGroup.img, ivGroupLeft);
            GlideUtil.loadImage(resultView.getContext(), bottomGroup.img, ivGroupRight);
            TextView textView2 = (TextView)resultView.findViewById(R.id.text2);
            // Instructors see no waiting hint; students get a message to wait for the others.
            if (activity.isSchoolInstructor) {
                textView2.setVisibility(View.GONE);
            } else {
                textView2.setText("您已答题完毕，请等待其他同学作答完毕后计算团队总分！");
            }
        }


        // Summary height equals the scroll view's height minus its vertical padding, so it fills
        // the visible area instead of sizing to its content.
        int exerciseScrollViewHeight = exerciseScrollView.getHeight() - exerciseScrollView.getPaddingTop() - exerciseScrollView.getPaddingBottom();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, exerciseScrollViewHeight);
        resultView.setLayoutParams(layoutParams);
        // Both summary layouts must contain these two RecyclerViews, since they are looked up
        // without a null check for either branch.
        RecyclerView listGroupMy = (RecyclerView) resultView.findViewById(R.id.list_group_my);
        listGroupMy.setHasFixedSize(true);
        RecyclerView listGroupElse = (RecyclerView) resultView.findViewById(R.id.list_group_else);
        listGroupElse.setHasFixedSize(true);

        activity.playSound("03热身PK-答题完毕.mp3");

        // Transition begins on the exercise layout before its children are replaced below, so the
        // swap animates as a 300 ms slide from the top.
        TransitionSet set = new TransitionSet();
        set.addTransition(new Slide(Gravity.TOP).addTarget(resultView));
        set.setDuration(300);
        TransitionManager.beginDelayedTransition(getExerciseLayout(), set);

        myGroupLayoutManager = new LinearLayoutManager(activity);
        elseGroupLayoutManager = new LinearLayoutManager(activity);
        listGroupMy.setLayoutManager(myGroupLayoutManager);
        listGroupElse.setLayoutManager(elseGroupLayoutManager);
        myGroupResultAdapter = new UserResultAdapter(activity);
        elseGroupResultAdapter = new UserResultAdapter(activity);
        myGroupResultAdapter.setUserResultInfos(myGroupResultInfos);
        elseGroupResultAdapter.setUserResultInfos(elseGroupResultInfos);
        listGroupMy.setAdapter(myGroupResultAdapter);
        listGroupElse.setAdapter(elseGroupResultAdapter);

        // Plays stage music when at least two roster users are still unfinished, e.g. 5+5 users
        // with 3+4 finished leaves 3, so it plays.
        if (topUsers.size() + bottomUsers.size() - topFinishUsers.size() - bottomFinishUsers.size() >= 2
                && activity instanceof WangXiaoActivity) {
            ((WangXiaoActivity) activity).playStageBgMusic("学员翻牌中");
        }

        getExerciseLayout().removeAllViews();
        getExerciseLayout().addView(resultView);
    }

    /**
     * Maps the hasTrue/hasFalse pair to the 0/1/2 result types used for icons and text.
     */
    private int getResultByScore() {
        int result;

        if (hasFalse && hasTrue) {
            result = 2;
        } else if (hasTrue) {
            result = 0;
        } else {
            result = 1;
        }
        return result;
    }

    /**
     * Maps a finish event's correct_rate: 1 or more gives 0, 0 or less gives 1, anything between
     * gives 2, e.g. 0.5 gives 2.
     */
    private int getResultByRate(float correctRate) {
        int result;
        if (correctRate >= 1) {
            result = 0;
        } else if (correctRate <= 0) {
            result = 1;
        } else {
            result = 2;
        }
        return result;
    }

    @Override
    protected void resetExercise() {
        super.resetExercise();
        if (activity != null) {
            activity.getExoUtil().stop();
        }
        evalResult = null;

        currentStartTime = System.currentTimeMillis();
    }

    @Override
    protected void submitExercise(boolean correct, String user_answer) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Exercise exercise = getCurrentExercise();
        int score = correct ? exercise.score : 0;
        long timeConsume = System.currentTimeMillis() - currentStartTime;
        activity.submitExercise(exercise, correct, user_answer, score, timeConsume);
        if (correct) {
            hasTrue = true;
        } else {
            hasFalse = true;
        }
        consumeTime += timeConsume;
    }

    @Override
    protected void exerciseCompleted() {
        nextExercise(currentIndex + 1);
    }

    @Override
    protected void startAudioScore(Exercise exercise) {
        super.startAudioScore(exercise);
        if (activity != null) {
            activity.getExoUtil().stop();
        }

        evaluationIndex++;
        scoreMap.put(evaluationIndex, 0);

        String evalType;
        if (TextUtils.equals(exercise.sub_type, "中文")) {
            evalType = "phrases_cn";
            activity.setSingEngineType("online_xs");
        } else {
            evalType = "phrases";
            activity.setSingEngineType("offline_xs");
        }
        LoggerUtil.d("Shelter", "evalType = " + exercise.sub_type + ", content = " + exercise.correct_answer);

        activity.startSingEngine(
                exercise.correct_answer,
                0,
                evalType,
                getAudioScoreFileByIndex(exercise, evaluationIndex).getAbsolutePath(),
                null
        );
    }

    @Override
    protected void stopAudioScore() {
        super.stopAudioScore();
        activity.stopSingEngine();
    }

    @Override
    protected void submitAudioScore() {
        if (evalResult == null) {
            return;
        }
        int highestAudioScore = 0;
        int highestAudioScoreIndex = 0;
        for (Integer key : scoreMap.keySet()) {
            if (scoreMap.get(key) > highestAudioScore) {
                highestAudioScore = scoreMap.get(key);
                highestAudioScoreIndex = key;
            }
        }
        LoggerUtil.d("highestAudioScore: " + highestAudioScore);
        HashMap<String, String> audioIndexMap = PreferenceUtil.getAudioIndex(activity);
        if (audioIndexMap == null) {
            audioIndexMap = new HashMap<>();
        }

        audioIndexMap.put(String.valueOf(getCurrentExercise().id), String.valueOf(highestAudioScoreIndex));
        PreferenceUtil.setAudioIndex(activity, audioIndexMap);

        activity.uploadToOssAndServer(evalResult, getCurrentExercise().id);

        // A best score of 60 or more counts as correct, e.g. 59 is submitted as incorrect with
        // answer "59".
        submitExercise(highestAudioScore >= 60, String.valueOf(highestAudioScore));
        exerciseCompleted();
    }

    private void backPressed() {
        activity.onBackPressed();
    }

    /**
     * Returns null for a null or empty list, which makes the engine handlers below return early.
     */
    private String getCurrentExerciseType() {
        if (exerciseList != null && !exerciseList.isEmpty()) {
            return exerciseList.get(currentIndex).type;
        }
        return null;
    }

    protected Exercise getCurrentExercise() {
        return exerciseList.get(currentIndex);
    }

    @Keep
    public void handleEngineInit(boolean success) {
        if (!"朗读题".equals(getCurrentExerciseType())) {
            return;
        }

        if (getAudioScoreTipsView() == null || getAudioScoreBtn() == null) {
            return;
        }

        if (success) {
            getAudioScoreTipsView().setText("点击话筒，开始录音");
            getAudioScoreBtn().setEnabled(true);
        } else {
            getAudioScoreTipsView().setText("引擎初始化失败");
        }
    }

    @Keep
    public void handleEngineResult(EvalResult result) {
        if (!"朗读题".equals(getCurrentExerciseType())) {
            return;
        }

        if (getAudioScoreTipsView() == null || getAudioScoreBtn() == null) {
            return;
        }
        getAudioScoreBtn().setEnabled(true);
        getAudioScoreTipsView().setText("点击话筒，开始录音");
        if (!result.result_type.equals("exception")) {
            evalResult = result;
            getAudioScorePlayView().setVisibility(View.VISIBLE);
            getAudioScoreResultView().setVisibility(View.VISIBLE);
            getAudioScoreSubmitView().setEnabled(true);
            scoreMap.put(evaluationIndex, (int) result.score);
            getAudioScoreResultTxtView().setText(String.valueOf((int) result.score));
            String info;
            if (result.score == 0) {
                info = "请大声朗读，如多次0分请尝试退出教室或重启APP后再进入";
            } else if (result.score < 60) {
                info = "分数偏低，请在安静的环境下朗读，或听原声后准确发音哦！";
            } else {
                info = "朗读分数越高得分越高！请在倒计时之内提交哦！";
            }
            getAudioScoreInfoView().setText(info);
            getAudioScoreResultView().setBackgroundResource(result.score >= 60 ?
                    R.drawable.wx_audio_score_circle_green_bg : R.drawable.wx_audio_score_circle_red_bg);

            scrollBottom(100);
        }
    }

    @Keep
    public void handleEngineVolume(int vol) {
        if (!"朗读题".equals(getCurrentExerciseType())) {
            return;
        }

        if (getAudioScoreVoiceLine() == null) {
            return;
        }
    }

    /**
     * Appends a result to the list of the user's group; once the summary's adapters exist, it
     * re-sets the list and scrolls to the newest row. Results for other groups are dropped. It
     * also refreshes summary counts and fills the time text once the server value is known.
     */
    private void updateUserResultInfo(UserResultInfo userResultInfo, long group) {
        if (group == topGroup.id) {
            myGroupResultInfos.add(userResultInfo);
            if (myGroupResultAdapter != null) {
                myGroupResultAdapter.setUserResultInfos(myGroupResultInfos);
                myGroupLayoutManager.scrollToPositionWithOffset(myGroupResultAdapter.getItemCount() - 1, 0);
            }
        } else if (group == bottomGroup.id) {
            elseGroupResultInfos.add(userResultInfo);
            if (elseGroupResultAdapter != null) {
                elseGroupResultAdapter.setUserResultInfos(elseGroupResultInfos);
                elseGroupLayoutManager.scrollToPositionWithOffset(elseGroupResultAdapter.getItemCount() - 1, 0);
            }
        }
        if (tvLeftCompleteNum != null) {
            tvLeftCompleteNum.setText(WxUtils.format("已完成：%d/%d人", topFinishUsers.size(), topUsers.size()));
            tvRightCompleteNum.setText(WxUtils.format("已完成：%d/%d人", bottomFinishUsers.size(), bottomUsers.size()));
        }
        if (tvConsumeTime != null && TextUtils.isEmpty(tvConsumeTime.getText()) && serverConsumeTime != 0) {
            DecimalFormat fnum = new DecimalFormat("0.0");
            String consumeStr = fnum.format(serverConsumeTime / 1000f) + "s";
            tvConsumeTime.setText(Utils.format("耗时: %s", consumeStr));
        }
    }

    /**
     * Resolves the groups only on first call. The local user's group goes on top when it is the
     * second room group, otherwise the first group does, e.g. for a user not found in the room.
     * The room must hold at least two groups.
     */
    private void getTopGroup() {
        List<Room.Group> roomDataGroups = activity.getRoomData().groups;
        if (topGroup == null) {
            Room.User me = activity.getRoomData().getUser(activity.welcome.id);
            if (me != null && me.group == roomDataGroups.get(1).id) {
                topGroup = roomDataGroups.get(1);
                bottomGroup = roomDataGroups.get(0);
            } else {
                topGroup = roomDataGroups.get(0);
                bottomGroup = roomDataGroups.get(1);
            }
        }
    }

    @Keep
    public void handleEvent(final FinishExerciseEvent msg) {
        final Room.User user = activity.getRoomData().getUser(msg.user_id);
        getTopGroup();
        if (!isFinished && (msg.user_id == activity.welcome.id || activity.isSchoolInstructor)) {
            //学生作答完毕 切换到统计界面
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showFinishLayout();
                }
            }, 300);
        }

        // The result record is built for every event, whether or not the user is added to a roster
        // below.
        final int result = getResultByRate(msg.correct_rate);
        UserResultInfo userResultInfo = new UserResultInfo();
        userResultInfo.headImage = user.head_img;
        userResultInfo.userName = user.name;
        userResultInfo.consumeTime = msg.time_consume;
        userResultInfo.result = result;

        if (msg.user_id == activity.welcome.id) {
            serverConsumeTime = msg.time_consume;
        }
        // Result sounds play only after the summary is up, and never for instructors.
        if (isFinished) {
            if (!activity.isSchoolInstructor) {
                String soundId;
                if (result == 0) {
                    soundId = "02中断答题正确.mp3";
                } else {
                    soundId = "02中断答题错误.mp3";
                }
                activity.playSoundThrottle(soundId);
            }
        }

        if (!activity.isBigClass) {
            final Drawable d = getContext().getResources().getDrawable(R.drawable.wx_default_icon);
            int resId;
            if (result == 0) {
                resId = R.drawable.wx_interupt_right;
            } else if (result == 1) {
                resId = R.drawable.wx_interupt_wrong;
            } else {
                resId = R.drawable.wx_interupt_half_wrong;
            }
            // A living user missing from their group's roster is appended and given a cell, then
            // marked finished once with a result badge. Users who are not living change no roster,
            // but the count label is still refreshed.
            if (user.group == bottomGroup.id) {

                if (!bottomUsers.contains(user) && user.living) {
                    bottomUsers.add(user);
                    GlideUtil.loadDrawable(activity, user.head_img, d, d, false, 1, new GlideUtil.Callback() {
                        @Override
                        public void onResourceReady(Drawable resource) {
                            interuptGroup2.showImageAtIndex(bottomUsers.indexOf(user), resource);
                        }
                    });
                }

                if (!bottomFinishUsers.contains(user) && user.living) {
                    bottomFinishUsers.add(user);
                    interuptGroup2.showCornerViewAtIndex(bottomUsers.indexOf(user), resId);
                }

                interuptGroup2Number.setText(WxUtils.format("已完成：%d/%d人", bottomFinishUsers.size(), bottomUsers.size()));
            } else if (user.group == topGroup.id){

                if (!topUsers.contains(user) && user.living) {
                    topUsers.add(user);
                    GlideUtil.loadDrawable(activity, user.head_img, d, d, false, 1, new GlideUtil.Callback() {
                        @Override
                        public void onResourceReady(Drawable resource) {
                            interuptGroup1.showImageAtIndex(topUsers.indexOf(user), resource);
                        }
                    });
                }

                if (!topFinishUsers.contains(user) && user.living) {
                    topFinishUsers.add(user);
                    interuptGroup1.showCornerViewAtIndex(topUsers.indexOf(user), resId);
                }

                interuptGroup1Number.setText(WxUtils.format("已完成：%d/%d人", topFinishUsers.size(), topUsers.size()));
            }
        }

        updateUserResultInfo(userResultInfo, user.group);
    }

    /**
     * Adds a newly joined live user to their group grid without duplicates, after getTopGroup
     * has fixed topGroup and bottomGroup.
     */
    @Keep
    public void onUserJoin(final NewEnterEvent msg) {
        LoggerUtil.i("onUserJoin: " + String.valueOf(msg.user));
        if (activity.isBigClass) {
            return;
        }
        getTopGroup();
        final Drawable d = getContext().getResources().getDrawable(R.drawable.wx_default_icon);
        if (msg.user.living) {
            if (msg.user.group == topGroup.id) {
                if (!topUsers.contains(msg.user)) {
                    topUsers.add(msg.user);
                    GlideUtil.loadDrawable(activity, msg.user.head_img, d, d, false, 1, new GlideUtil.Callback() {
                        @Override
                        public void onResourceReady(Drawable resource) {
                            interuptGroup1.showImageAtIndex(topUsers.indexOf(msg.user), resource);
                        }
                    });
                    if (interuptGroup1Number != null) {
                        interuptGroup1Number.setText(WxUtils.format("已完成：%d/%d人", topFinishUsers.size(), topUsers.size()));
                    }
                }
            } else if (msg.user.group == bottomGroup.id) {
                if (!bottomUsers.contains(msg.user)) {
                    bottomUsers.add(msg.user);
                    GlideUtil.loadDrawable(activity, msg.user.head_img, d, d, false, 1, new GlideUtil.Callback() {
                        @Override
                        public void onResourceReady(Drawable resource) {
                            interuptGroup2.showImageAtIndex(bottomUsers.indexOf(msg.user), resource);
                        }
                    });
                    if (interuptGroup2Number != null) {
                        interuptGroup2Number.setText(WxUtils.format("已完成：%d/%d人", bottomFinishUsers.size(), bottomUsers.size()));
                    }
                }
            }
        }
    }

    @Override
    @Keep
    public void playStateChange(boolean playWhenReady, int playbackState) {
        super.playStateChange(playWhenReady, playbackState);
    }

    @Keep
    public Bitmap getScreenShot() {
        interruptContentLayout.setDrawingCacheEnabled(true);
        Bitmap bitmap = interruptContentLayout.getDrawingCache();
        bitmap = Bitmap.createBitmap(bitmap);
        interruptContentLayout.setDrawingCacheEnabled(false);
        return bitmap;
    }
}
