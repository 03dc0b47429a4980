/*
 * Runs one interrupt quiz inside a live classroom activity: it steps through a list of exercises,
 * times and submits each answer, and once the list is used up swaps the exercise area for a
 * results layout. onViewCreated binds the views and, after a short delay, plays an entrance
 * animation that ends in showExercise, which loads the exercise at currentIndex and, outside
 * big-class mode, fills two head grids with the members of the learner's group and the other
 * group. Each finished exercise calls exerciseCompleted, which moves nextExercise one index
 * forward until noNextExercise opens the finish layout, at most once. Outside callbacks (finish
 * and join events, speech-engine init, result and volume) update the rosters, per-group result
 * lists and read-aloud scoring controls. All of these share topGroup and bottomGroup, which
 * getTopGroup resolves on first use.
 */
package com.valletix.wangxiao_plugin;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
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
import com.jalrorix.wangxiao.util.guide.GuideHelper;
import com.jalrorix.wangxiao.util.guide.GuideInfo;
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

/**
 * Each exercise is timed from the last resetExercise until submitExercise, and the times add up in
 * consumeTime for the finish screen. Four user lists per group (all members, finished members)
 * back the head grids and the "completed x/y" labels.
 */
public class InteruptFragment extends BaseExerciseFragment {

    /**
     * Index into exerciseList of the exercise on screen; showExercise starts from whatever
     * setCurrentIndex left here, 0 by default.
     */
    private int currentIndex;
    private List<Exercise> exerciseList;
    /**
     * Wall-clock start of the current exercise, reset by resetExercise and subtracted in
     * submitExercise.
     */
    private long currentStartTime;
    /**
     * Sum of time_consume over every submission, in milliseconds, shown in seconds on the
     * big-class finish screen.
     */
    private long consumeTime;
    protected View rightPanel, timerBg;
    private ViewGroup rootView;
    protected ImageView interuptVs, interuptGroup1Head, interuptGroup2Head;
    protected HeadGridView interuptGroup1, interuptGroup2;
    private EvalResult evalResult;
    /**
     * Top is the group holding the current user when it can be found, bottom is the other one;
     * both are set together by getTopGroup and never reassigned afterwards.
     */
    private Room.Group topGroup, bottomGroup;
    /**
     * Set by submitExercise across all exercises; getResultByScore turns the pair into a 0/1/2
     * result code.
     */
    private boolean hasFalse, hasTrue;
    /**
     * Guards showFinishLayout and noNextExercise so the finish layout is built only once, and
     * switches finish events to playing feedback sounds.
     */
    private boolean isFinished; //是否已完成
    private List<Room.User> topUsers = new ArrayList<>(),
            bottomUsers = new ArrayList<>(),
            topFinishUsers = new ArrayList<>(),
            bottomFinishUsers = new ArrayList<>();
    protected LabelView interuptGroup1Title, interuptGroup1Number;
    protected LabelView interuptGroup2Title, interuptGroup2Number;
    private UserResultAdapter myGroupResultAdapter, elseGroupResultAdapter;
    private LinearLayoutManager myGroupLayoutManager, elseGroupLayoutManager;
    /**
     * Filled by updateUserResultInfo from finish events before and after the finish layout exists;
     * the adapters created there read these same lists.
     */
    private List<UserResultInfo> myGroupResultInfos = new ArrayList<>(), elseGroupResultInfos = new ArrayList<>();
    private View interuptTimerIcon;
    private TextView interuptTimerView;
    private LabelView interuptTitleView;
    /**
     * Set by the first call to showExercise so the animation-end listener and the fallback timer
     * cannot both load the exercise.
     */
    private boolean exerciseShow;
    private ScrollView exerciseScrollView;
    private View interruptContentLayout;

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

    protected void setTimerText(CharSequence text) {
        interuptTimerView.setText(text);
    }

    @Override
    @Keep
    public void onStageTimeTick(Schedule.Stage stage, int seconds) {
        super.onStageTimeTick(stage, seconds);
        if (activity == null) {
            return;
        }
        // Only reacts while the activity's current stage matches this literal; other stages only
        // get the base class handling.
        if (activity.isCurrentStage("中断答题中")) {
            if (interuptTimerView != null) {
                // In the last five seconds the digit is appended to a fixed "00:0" prefix with a
                // jumping-size span, e.g. seconds = 3 gives "00:03" with an animated 3; above five
                // the text comes from WxUtils.makeTimeString.
                if (seconds <= 5) {
                    Spanny countDown = new Spanny("00:0")
                            .append(String.valueOf(seconds), new JumpingSizeSpan(interuptTimerView, 1.8f, 500));
                    setTimerText(countDown);
                    // Auto-submits a pending read-aloud score at one second or less. The submit
                    // view is disabled before submitting, so the next tick (0 also satisfies <= 1)
                    // finds it disabled and does not submit again.
                    if (seconds <= 1 && getAudioScoreSubmitView() != null && getAudioScoreSubmitView().isEnabled() && evalResult != null) {
                        getAudioScoreSubmitView().setEnabled(false);
                        submitAudioScore();
                    }
                } else {
                    setTimerText(WxUtils.makeTimeString(seconds));
                }
            }

            // When getScreenMode returns 0 the activity is switched with changeFullscreen, and the
            // status bar is hidden on every tick of this stage.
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
        // Stops the activity's player and clears any pending evaluation result when the fragment
        // goes away.
        resetExercise();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater = chooseLayoutInflater(inflater);
        return inflater.inflate(R.layout.fragment_wx_interupt, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = (ViewGroup) view.findViewById(R.id.interupt_root_layout);
        rootView.setClickable(true);
        interuptTimerView = (TextView) view.findViewById(R.id.interupt_timer);
        interuptTimerIcon = view.findViewById(R.id.interupt_left_space);
        interuptTitleView = (LabelView) view.findViewById(R.id.interupt_title);
        interuptVs = (ImageView) view.findViewById(R.id.interupt_vs);
        exerciseScrollView = (ScrollView) view.findViewById(R.id.exercise_frame_bg);
        ViewGroup exerciseLayout = (ViewGroup) view.findViewById(R.id.exercise_frame);

        // Big-class mode hides the whole right-hand group panel; showExercise and the event
        // handlers also skip roster work in that mode.
        if (activity.isBigClass) {
            Group gp_right_panel = (Group) view.findViewById(R.id.gp_right_panel);
            gp_right_panel.setVisibility(View.GONE);
        }

        setExerciseLayout(exerciseLayout);
        View backView = view.findViewById(R.id.interupt_back);
        View screenShot = view.findViewById(R.id.screenShot);

        // On OTT the back and screenshot buttons are both hidden; otherwise back is always shown
        // and the screenshot button only when interruptCut is set.
        if (activity.isOtt) {
            backView.setVisibility(View.GONE);
            screenShot.setVisibility(View.GONE);
        } else {
            backView.setVisibility(View.VISIBLE);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backPressed();
                }
            });

            if (activity.interruptCut) {
                screenShot.setVisibility(View.VISIBLE);
                screenShot.setOnClickListener(new View.OnClickListener() {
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
        // Grid size is the room's user count clamped to 10..18 and then halved, rounding up, for
        // each group. For example 7 becomes 10 and then 5, 13 becomes 7, and 25 becomes 18 and
        // then 9. A count of 0 leaves the grids at their own default size.
        int count = activity.getRoomUserCount();
        if (count != 0) {
            if (count < 10) count = 10;
            if (count > 18) count = 18;
            count = (count + 1) / 2;
            interuptGroup1.setSize(count);
            interuptGroup2.setSize(count);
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

        // OTT layout widens the timer background to 210dp, sets timer text size 18 and a solid
        // background color in place of the drawable background.
        if (activity.isOtt) {
            ViewGroup.LayoutParams lp = timerBg.getLayoutParams();
            lp.width = Utils.dp2px(activity, 210);
            timerBg.setLayoutParams(lp);
            interuptTimerView.setTextSize(18);
            interruptContentLayout.setBackgroundColor(0xff66BB6A);
        } else {
            interruptContentLayout.setBackgroundResource(R.drawable.wx_interupt_bg);
        }


        // Waits 300 ms before starting the entrance animation; the callback returns early if the
        // activity reference has been cleared by then.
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
        // Outside OTT, any current guide is hidden, and two seconds later a guide is anchored on
        // the first group grid. Exceptions from showing it are caught and printed so the screen
        // keeps running.
        if (!activity.isOtt) {
            GuideHelper.hideGuide();
            delayHandle(2000, new RxTimerUtil.IRxNext() {
                @Override
                public void onTick(Long number) {

                }

                @Override
                public void onFinish() {
                    try {
                        GuideHelper.showSpecialWxGuide(getActivity(), interuptGroup1, GuideInfo.ANSWER_RIGHT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Rebuilds both rosters from the room's user list. Users whose group matches neither id are
     * left out. Both finished lists are cleared, so the labels start at 0/N until finish events
     * arrive.
     */
    protected void showRightPanel() {

        List<Room.User> userList = activity.getRoomData().users;
        LoggerUtil.d("showRightPanel: " + userList);

        // topGroup and bottomGroup must be resolved before the group-id comparisons below.
        getTopGroup();

        topUsers.clear();
        bottomUsers.clear();
        topFinishUsers.clear();
        bottomFinishUsers.clear();

        for (Room.User user : userList) {

            if (user.group == topGroup.id) {
                topUsers.add(user);
            } else if (user.group == bottomGroup.id) {
                bottomUsers.add(user);
            }
        }
        // Sorting uses Room.User's own ordering, which fixes each user's grid slot; later lookups
        // find the slot with indexOf on the same list.
        Collections.sort(topUsers);
        Collections.sort(bottomUsers);

        LoggerUtil.d("showRightPanel: topUsers = " + topUsers + ", bottomUsers = " + bottomUsers);

        Drawable d = getContext().getResources().getDrawable(R.drawable.wx_default_icon);

        for (int i = 0; i < topUsers.size(); i++) {
            final Room.User user = topUsers.get(i);
            // The loop index is copied into a final local because the image callback can run after
            // the loop has moved on.
            final int index = i;
            GlideUtil.loadDrawable(activity, user.head_img, d, d, false, 1, new GlideUtil.Callback() {
                @Override
                public void onResourceReady(Drawable result) {
                    interuptGroup1.showImageAtIndex(index, result);
                }
            });
            // Each occupied slot gets the plain stroke corner at once; the head image arrives
            // later through the callback.
            interuptGroup1.showCornerViewAtIndex(i, R.drawable.wx_fenzu_header_stroke);
        }
        for (int i = 0; i < bottomUsers.size(); i++) {
            final Room.User user = bottomUsers.get(i);
            final int index = i;
            GlideUtil.loadDrawable(activity, user.head_img, d, d, false, 1, new GlideUtil.Callback() {
                @Override
                public void onResourceReady(Drawable result) {
                    interuptGroup2.showImageAtIndex(index, result);
                }
            });
            interuptGroup2.showCornerViewAtIndex(i, R.drawable.wx_fenzu_header_stroke);
        }

        GlideUtil.loadImage(activity, topGroup.img, d, d, false, 1,
                interuptGroup1Head);
        interuptGroup1Title.setText(topGroup.name);
        // Label reads "completed: finished/total", here always 0/size because the finished lists
        // were just cleared.
        interuptGroup1Number.setText(WxUtils.format("已完成：%d/%d人", topFinishUsers.size(), topUsers.size()));
        GlideUtil.loadImage(activity, bottomGroup.img, d, d, false, 1,
                interuptGroup2Head);
        interuptGroup2Title.setText(bottomGroup.name);
        interuptGroup2Number.setText(WxUtils.format("已完成：%d/%d人", bottomFinishUsers.size(), bottomUsers.size()));
    }

    /**
     * On devices that are not old, beginDelayedTransition is called before the visibility changes
     * below so the transition animates them: panels slide in from their edges, and the timer,
     * title and grids fade in after a 150 ms delay.
     */
    private void showExerciseAnim() {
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
                    // The transition end and the 1000 ms timer further down both call
                    // showExercise; the exerciseShow flag lets only the first one load the
                    // exercise.
                    showExercise();
                }
            });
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

        // Old devices skip the animation and load the exercise right away.
        if (activity.isOldDevice()) {
            showExercise();
        } else {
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
     * 开始答题中首次进来时显示
     */
    protected void showExercise() {
        // The flag is set before the activity check, so a call made with no activity still blocks
        // every later call.
        if (exerciseShow) {
            return;
        }
        exerciseShow = true;
        if (activity == null) {
            return;
        }
        nextExercise(currentIndex);
        if (activity.isBigClass) {
            return;
        }
        // On old devices the right panel fills two seconds after the exercise appears; other
        // devices fill it at once.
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
        if (interuptTitleView != null) {
            // Shows a 1-based position, e.g. currentIndex 0 of a five-item list gives "第1题 共5题".
            interuptTitleView.setText(WxUtils.format("第%d题 共%d题", currentIndex + 1, exerciseList.size()));
        }
    }

    /**
     * After the exercise content is inflated, the view starts at the top. When the content
     * overflows, it either scrolls to the bottom after 500 ms (scrollBottom set) or scrolls down
     * at 100 ms and back to the top at 500 ms.
     */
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

    private void scrollTop(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exerciseScrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        }, delay);
    }

    private void scrollBottom(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exerciseScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, delay);
    }

    /**
     * Counts the view as scrollable only when the content is taller than the viewport by more than
     * 50dp. For example, with a 800px viewport, 900px content and 50dp = 100px, 800 < 800 is false
     * and no scrolling is done.
     */
    private boolean canScroll() {
        View child = exerciseScrollView.getChildAt(0);
        if (child != null) {
            int childHeight = child.getHeight();
            return exerciseScrollView.getHeight() < childHeight - Utils.dp2px(activity, 50);
        }
        return false;
    }

    /**
     * resetExercise runs first so the timer restarts even when no exercise follows. A null list,
     * or an index past the end (any index on an empty list, since size - 1 is -1), counts as all
     * exercises answered.
     */
    protected void nextExercise(int index) {
        resetExercise();
        if (exerciseList == null || index > exerciseList.size() - 1) {
            // 所有题目已经答完了
            noNextExercise();
            return;
        } else if (index < 0) {
            noPrevExercise();
            return;
        }

        currentIndex = index;
        updateExerciseIndex();
        Exercise exercise = getCurrentExercise();
        parseCurrentExercise(exercise);
    }

    protected void noPrevExercise() {
    }

    protected void noNextExercise() {
        if (activity == null) {
            return;
        }
        if (isFinished) {
            return;
        }
        // An instructor in a room with no students skips two stages ahead and never sees the
        // finish layout.
        if (activity.isSchoolInstructor && activity.noStudent()) {
            activity.enterStage(activity.getCurrentStage().index + 2);
            return;
        }
        getTopGroup();

        showFinishLayout();
    }

    /**
     * Both noNextExercise and the delayed runnable in handleEvent call this; isFinished is set
     * before anything is built, so only the first call builds the layout.
     */
    private void showFinishLayout() {
        if (activity == null || isFinished) {
            return;
        }
        isFinished = true;

        ViewGroup view;
        // Big-class learners get a personal result screen. The learner's own finish path reaches
        // here through noNextExercise, and the result code comes from that learner's submissions.
        if (activity.isBigClass && !activity.isSchoolInstructor) {
            view = addExerciseView(R.layout.interupt_finish_exercises_big_class);
            ImageView wx_interrupt_iv_result = view.findViewById(R.id.wx_interrupt_iv_result);
            TextView wx_interrupt_tv_result = view.findViewById(R.id.wx_interrupt_tv_result);
            TextView wx_interrupt_tv_time = view.findViewById(R.id.wx_interrupt_tv_time);

            int result = getResultByScore();
            wx_interrupt_iv_result.setImageResource(result == 0 ? R.drawable.wx_interrupt_icon_true :
                    (result == 1 ? R.drawable.wx_interrupt_icon_false : R.drawable.wx_interrupt_icon_tf));
            wx_interrupt_tv_result.setText(result == 0 ? "回答正确" :
                    (result == 1 ? "回答错误" : "部分正确"));

            // consumeTime is shown in seconds with one decimal, e.g. 12345 ms becomes 12.345 and
            // is shown as "12.3s".
            DecimalFormat df = new DecimalFormat("0.0");
            String str = df.format(consumeTime / 1000F) + "s";
            wx_interrupt_tv_time.setText(Utils.format("耗时: %s", str));
        } else {
            view = addExerciseView(R.layout.layout_wx_interupt_finish_exercises);
            TextView text2 = (TextView) view.findViewById(R.id.text2);

            // Instructors get a heading, no waiting message, and the two group names over the left
            // and right result columns; learners get the waiting message instead.
            if (activity.isSchoolInstructor) {
                TextView text1 = (TextView) view.findViewById(R.id.text1);
                text1.setText("答题情况");
                text2.setVisibility(View.GONE);

                TextView tv_group_left = (TextView) view.findViewById(R.id.tv_group_left);
                TextView tv_group_right = (TextView) view.findViewById(R.id.tv_group_right);
                if (activity.isSchoolInstructor) {
                    tv_group_left.setText(topGroup.name);
                    tv_group_right.setText(bottomGroup.name);
                }
            } else {
                text2.setText("你的作答速度很快！请等待所有\n同学作答完毕后计算团队总分！");
            }
        }

        // The finish view is sized to the scroll view's height minus its vertical padding so it
        // fills the visible exercise area.
        int frameHeight = exerciseScrollView.getHeight();
        int paddingTop = exerciseScrollView.getPaddingTop();
        int paddingBottom = exerciseScrollView.getPaddingBottom();
        int desireHeight = frameHeight - paddingTop - paddingBottom;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, desireHeight);
        view.setLayoutParams(params);

        RecyclerView myGroupRecyclerView = view.findViewById(R.id.list_group_my);
        myGroupRecyclerView.setHasFixedSize(true);
        RecyclerView elseGroupRecyclerView = view.findViewById(R.id.list_group_else);
        elseGroupRecyclerView.setHasFixedSize(true);

        activity.playSound("03热身PK-答题完毕.mp3");

        // The 300 ms slide-from-top is begun on the exercise layout before removeAllViews and
        // addView at the end, so that swap is what animates.
        TransitionSet transitionSet = new TransitionSet();
        transitionSet.addTransition(new Slide(Gravity.TOP).addTarget(view));
        transitionSet.setDuration(300);
        TransitionManager.beginDelayedTransition(getExerciseLayout(), transitionSet);

        myGroupLayoutManager = new LinearLayoutManager(activity);
        elseGroupLayoutManager = new LinearLayoutManager(activity);
        myGroupRecyclerView.setLayoutManager(myGroupLayoutManager);
        elseGroupRecyclerView.setLayoutManager(elseGroupLayoutManager);
        // Each adapter is handed the shared result list, so entries that updateUserResultInfo
        // collected before this point show up at once.
        myGroupResultAdapter = new UserResultAdapter(activity);
        elseGroupResultAdapter = new UserResultAdapter(activity);
        myGroupResultAdapter.setUserResultInfos(myGroupResultInfos);
        elseGroupResultAdapter.setUserResultInfos(elseGroupResultInfos);
        myGroupRecyclerView.setAdapter(myGroupResultAdapter);
        elseGroupRecyclerView.setAdapter(elseGroupResultAdapter);
        // Stage music starts when at least two listed users have not finished, e.g. 6 top and 5
        // bottom users with 4 and 5 finished leaves 2, so it plays.
        if (topUsers.size() + bottomUsers.size() - topFinishUsers.size() - bottomFinishUsers.size() >= 2
                && activity instanceof WangXiaoActivity) {
            ((WangXiaoActivity) activity).playStageBgMusic("学员翻牌中");
        }
        getExerciseLayout().removeAllViews();
        getExerciseLayout().addView(view);
    }

    /**
     * Returns 0 when every submission was correct, 2 when they were mixed, and 1 otherwise,
     * including when nothing was submitted because both flags are still false.
     */
    private int getResultByScore() {
        int result;
        if (hasFalse && hasTrue) {
            result = 2;
        } else if (hasTrue) {
            //答对了
            result = 0;
        } else {
            //答错了
            result = 1;
        }
        return result;
    }

    /**
     * Uses the same codes as getResultByScore: a rate of 1 or more gives 0, 0 or less gives 1, and
     * anything between, e.g. 0.5, gives 2.
     */
    private int getResultByRate(float rate) {
        int result;
        if (rate >= 1) {
            //答对了
            result = 0;
        } else if (rate <= 0) {
            //答错了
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
    protected void submitExercise(boolean correct, String answer) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Exercise exercise = getCurrentExercise();
        // A correct answer earns the exercise's full score and a wrong one earns 0. Time is
        // measured from the last resetExercise.
        int score = correct ? exercise.score : 0;
        long time_consume = System.currentTimeMillis() - currentStartTime;
        activity.submitExercise(exercise, correct, answer, score, time_consume);
        if (correct) {
            hasTrue = true;
        } else {
            hasFalse = true;
        }
        consumeTime += time_consume;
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
        evaluationIndex++;//开始录音的时候， 编号都是最后一个
        scoreMap.put(evaluationIndex, 0);
        String evalType;
        // An exercise with sub_type "中文" uses evaluation type "phrases_cn" with engine type
        // "online_xs"; every other sub_type uses "phrases" with "offline_xs".
        if (TextUtils.equals(exercise.sub_type, "中文")) {
            evalType = "phrases_cn";
            activity.setSingEngineType("online_xs");
        } else {
            evalType = "phrases";
            activity.setSingEngineType("offline_xs");
        }
        LoggerUtil.d("Shelter", "evalType = " + exercise.sub_type + ", content = " + exercise.correct_answer);
        // The expected text is the exercise's correct_answer, and the recording goes to the file
        // that getAudioScoreFileByIndex gives for this attempt's index.
        activity.startSingEngine(exercise.correct_answer, 0L, evalType,
                getAudioScoreFileByIndex(exercise, evaluationIndex).getAbsolutePath(), null);
        getAudioScoreVoiceLine().setVisibility(View.VISIBLE);
    }

    @Override
    protected void stopAudioScore() {
        super.stopAudioScore();
        activity.stopSingEngine();
        getAudioScoreVoiceLine().setVisibility(View.INVISIBLE);
    }

    @Override
    protected void submitAudioScore() {
        if (evalResult == null) {
            return;
        }
        int highestAudioScore = 0;
        int highestAudioScoreIndex = 0;
        // For example, scores {1:45, 2:72, 3:60} give best index 2 and score 72. If no attempt
        // scored above 0, the index stays 0.
        for (Integer key : scoreMap.keySet()) {
            if (scoreMap.get(key) > highestAudioScore) {
                highestAudioScoreIndex = key;
                highestAudioScore = scoreMap.get(key);
            }
        }
        LoggerUtil.d("highestAudioScore: " + highestAudioScore);
        // The best attempt's index is stored in preferences under the exercise id as a string,
        // merged into any map already saved there.
        HashMap<String,String> audioIndexMap = PreferenceUtil.getAudioIndex(activity);
        if (audioIndexMap == null){
            audioIndexMap = new HashMap<>();
        }
        audioIndexMap.put(String.valueOf(getCurrentExercise().id),highestAudioScoreIndex+"");
        PreferenceUtil.setAudioIndex(activity,audioIndexMap);
        // The upload uses evalResult, the most recent engine result. The submission then counts 60
        // or more as correct, with the best score as the answer text, and the quiz moves on.
        activity.uploadToOssAndServer(evalResult, getCurrentExercise().id);
        submitExercise(highestAudioScore >= 60, String.valueOf(highestAudioScore));
        exerciseCompleted();
    }

    private void backPressed() {
        activity.onBackPressed();
    }

    //获取当前题目的类型
    private String getCurrentExerciseType() {
        // Returns null for a null or empty list, which makes the engine handlers below skip their
        // work.
        if (exerciseList != null && !exerciseList.isEmpty()) {
            return exerciseList.get(currentIndex).type;
        }
        return null;
    }

    //获取当前题目
    protected Exercise getCurrentExercise() {
        // Assumes the list is set and currentIndex is in range; callers reach it only after
        // nextExercise has checked the index.
        return exerciseList.get(currentIndex);
    }

    //引擎初始化完成
    @Keep
    public void handleEngineInit(boolean isInited) {
        // Engine callbacks only act on exercises whose type is "朗读题", and only once the read-aloud
        // views exist.
        if (!"朗读题".equals(getCurrentExerciseType())) {
            return;
        }
        if (getAudioScoreTipsView() == null || getAudioScoreBtn() == null) {
            return;
        }
        // A failed init only changes the tip text and leaves the record button as it was.
        if (isInited) {
            getAudioScoreTipsView().setText("长按说话，开始录音");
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
        // The record button is re-enabled for every result. An "exception" result returns before
        // evalResult, the score map or the submit button change.
        getAudioScoreBtn().setEnabled(true);
        getAudioScoreTipsView().setText("长按说话，开始录音");
        if (result.result_type.equals("exception")) {
            return;//此时不展示分数也不展示回看
        }
        evalResult = result;
        getAudioScorePlayView().setVisibility(View.VISIBLE);
        getAudioScoreResultView().setVisibility(View.VISIBLE);
        getAudioScoreSubmitView().setEnabled(true);
        // The score overwrites the 0 placed under this attempt's index by startAudioScore. The
        // (int) cast drops any fraction, e.g. 72.8 is stored and shown as 72.
        scoreMap.put(evaluationIndex, (int) result.score);//把每一次的结果更新到分数表中
        getAudioScoreResultTxtView().setText(String.valueOf((int) result.score));
        String scoreInfo;
        // The hint and circle color follow the score: 0 gets the speak-louder hint, e.g. 45 gets
        // the low-score hint with a red circle, and 60 or more gets the submit-in-time hint with a
        // green circle.
        if (result.score == 0) {
            scoreInfo = "请大声朗读，如多次0分请尝试退出教室或重启APP后再进入";
        } else if (result.score < 60) {
            scoreInfo = "分数偏低，请在安静的环境下朗读，或听原声后准确发音哦！";
        } else {
            scoreInfo = "朗读分数越高得分越高！请在倒计时之内提交哦！";
        }
        getAudioScoreInfoView().setText(scoreInfo);
        getAudioScoreResultView().setBackgroundResource(result.score >= 60 ?
                R.drawable.wx_audio_score_circle_green_bg : R.drawable.wx_audio_score_circle_red_bg);
        // Scrolls down after 100 ms so the newly shown result and submit controls come into view.
        scrollBottom(100);
    }

    @Keep
    public void handleEngineVolume(int value) {
        if (!"朗读题".equals(getCurrentExerciseType())) {
            return;
        }
        if (getAudioScoreVoiceLine() == null) {
            return;
        }
        getAudioScoreVoiceLine().setVolume(value);
        getAudioScoreVoiceLine().run();
    }

    /**
     * Before the finish layout exists the adapters are null, so entries only collect in the lists.
     * Afterwards each entry is pushed to the adapter and the list scrolls to the last item. A
     * group id matching neither group drops the entry.
     */
    private void updateUserResultInfo(UserResultInfo userResultInfo, long groupId) {
        if (groupId == topGroup.id) {
            myGroupResultInfos.add(userResultInfo);
            if (myGroupResultAdapter != null) {
                myGroupResultAdapter.setUserResultInfos(myGroupResultInfos);
                myGroupLayoutManager.scrollToPositionWithOffset(myGroupResultAdapter.getItemCount() - 1, 0);
            }
        } else if (groupId == bottomGroup.id) {
            elseGroupResultInfos.add(userResultInfo);
            if (elseGroupResultAdapter != null) {
                elseGroupResultAdapter.setUserResultInfos(elseGroupResultInfos);
                elseGroupLayoutManager.scrollToPositionWithOffset(elseGroupResultAdapter.getItemCount() - 1, 0);
            }
        }
    }

    /**
     * Resolved once and then reused. If the current user (welcome.id) is in the second group, that
     * group goes on top; if not, or if the user is not found, the first group does. Both branches
     * read indexes 0 and 1, so the room needs at least two groups.
     */
    private void getTopGroup() {
        List<Room.Group> groupList = activity.getRoomData().groups;
        if (topGroup == null) {
            Room.User user = activity.getRoomData().getUser(activity.welcome.id);
            if (user != null && user.group == groupList.get(1).id) {
                topGroup = groupList.get(1);
                bottomGroup = groupList.get(0);
            } else {
                topGroup = groupList.get(0);
                bottomGroup = groupList.get(1);
            }
        }
    }

    @Keep
    public void handleEvent(FinishExerciseEvent event) {
        // The user is looked up in room data and dereferenced below without a null check, so
        // events for unknown user ids are not handled here.
        Room.User user = activity.getRoomData().getUser(event.user_id);
        getTopGroup();
        // When this learner finishes, or on an instructor's screen when anyone finishes, the
        // finish layout is opened after 300 ms. Events that arrive before that only add to the
        // result lists.
        if (!isFinished && (event.user_id == activity.welcome.id || activity.isSchoolInstructor)) {
            //有一个完成，立即切换界面
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showFinishLayout();
                }
            }, 300);
        }
        int result = getResultByRate(event.correct_rate);
        UserResultInfo userResultInfo = new UserResultInfo();
        userResultInfo.headImage = user.head_img;
        userResultInfo.userName = user.name;
        userResultInfo.consumeTime = event.time_consume;
        userResultInfo.result = result;

        updateUserResultInfo(userResultInfo, user.group);
        // Right/wrong sounds play only once the finish layout is up, and never for instructors.
        // They go through the activity's throttled player, so a burst of events does not stack
        // sounds.
        if (isFinished && !activity.isSchoolInstructor) {
            String soundId;
            //答对了
            if (result == 0) {
                soundId = "02中断答题正确.mp3";
            } else {
                soundId = "02中断答题错误.mp3";
            }
            activity.playSoundThrottle(soundId);
        }

        // Big-class mode has no right panel, so roster updates stop here.
        if (activity.isBigClass) {
            return;
        }

        // 更新右侧用户状态
        Drawable d = getContext().getResources().getDrawable(R.drawable.wx_default_icon);
        int resId;
        if (result == 0) {//答对了
            resId = R.drawable.wx_interupt_right;
        } else if (result == 1) {//答错了
            resId = R.drawable.wx_interupt_wrong;
        } else {
            resId = R.drawable.wx_interupt_half_wrong;
        }
        // Users not in the roster yet (e.g. joined after showRightPanel) are appended if living. A
        // user is marked finished only once, and their corner icon is set to the right, wrong or
        // partial drawable.
        if (user.group == bottomGroup.id) {
            if (!bottomUsers.contains(user) && user.living) {
                bottomUsers.add(user);
                GlideUtil.loadDrawable(activity, user.head_img, d, d, false, 1, new GlideUtil.Callback() {
                    @Override
                    public void onResourceReady(Drawable result) {
                        // The slot is looked up with indexOf when the image arrives, so it matches
                        // the user's position in the list at that moment.
                        interuptGroup2.showImageAtIndex(bottomUsers.indexOf(user), result);
                    }
                });
            }
            if (!bottomFinishUsers.contains(user) && user.living) {
                bottomFinishUsers.add(user);
                interuptGroup2.showCornerViewAtIndex(bottomUsers.indexOf(user), resId);
            }
            // Updated on every event so late joiners also change the total in "completed x/y".
            interuptGroup2Number.setText(WxUtils.format("已完成：%d/%d人", bottomFinishUsers.size(), bottomUsers.size()));
        } else if (user.group == topGroup.id) {
            if (!topUsers.contains(user) && user.living) {
                topUsers.add(user);
                GlideUtil.loadDrawable(activity, user.head_img, d, d, false, 1, new GlideUtil.Callback() {
                    @Override
                    public void onResourceReady(Drawable result) {
                        interuptGroup1.showImageAtIndex(topUsers.indexOf(user), result);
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

    @Keep
    public void onUserJoin(NewEnterEvent event) {
        LoggerUtil.i("onUserJoin: " + event.user);
        if (activity.isBigClass) {
            return;
        }
        getTopGroup();
        Drawable d = getContext().getResources().getDrawable(R.drawable.wx_default_icon);
        if (event.user.living) {
            if (event.user.group == topGroup.id) {
                if (!topUsers.contains(event.user)) {
                    topUsers.add(event.user);
                    GlideUtil.loadDrawable(activity, event.user.head_img, d, d, false, 1, new GlideUtil.Callback() {
                        @Override
                        public void onResourceReady(Drawable result) {
                            interuptGroup1.showImageAtIndex(topUsers.indexOf(event.user), result);
                        }
                    });
                    // The count labels are checked for null because they are only assigned in
                    // onViewCreated.
                    if (interuptGroup1Number != null) {
                        interuptGroup1Number.setText(WxUtils.format("已完成：%d/%d人", topFinishUsers.size(), topUsers.size()));
                    }
                }
            } else if (event.user.group == bottomGroup.id) {
                if (!bottomUsers.contains(event.user)) {
                    bottomUsers.add(event.user);
                    GlideUtil.loadDrawable(activity, event.user.head_img, d, d, false, 1, new GlideUtil.Callback() {
                        @Override
                        public void onResourceReady(Drawable result) {
                            interuptGroup2.showImageAtIndex(bottomUsers.indexOf(event.user), result);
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
    public void playStateChange(boolean playing, int state) {
        super.playStateChange(playing, state);
    }

    /**
     * Turns on the drawing cache of the content layout, passes its bitmap through
     * Bitmap.createBitmap, and turns the cache off again before returning the result.
     */
    @Keep
    public Bitmap getScreenShot() {
        interruptContentLayout.setDrawingCacheEnabled(true);
        Bitmap tBitmap = interruptContentLayout.getDrawingCache();
        tBitmap = Bitmap.createBitmap(tBitmap);
        interruptContentLayout.setDrawingCacheEnabled(false);
        return tBitmap;
    }
}
