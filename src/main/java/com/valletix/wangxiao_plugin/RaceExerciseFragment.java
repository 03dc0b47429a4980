/*
 * Runs the knockout race screen. On view creation it reads the current race, the race countdown
 * and the remaining chances from the hosting WangXiaoActivity, works out from the seconds left
 * which exercise should be on screen, shows it, sets the user's state and fills the rest and out
 * lists. The host then drives it through onRaceTimeTick, which submits when the answer time runs
 * out, recomputes the exercise index and the countdown texts, and swaps the exercise only when the
 * index changes, and through onLongpollMessage, which redraws the lists. A wrong answer while
 * playing posts a fail message with the lowered chance count, then shows the revival overlay or
 * the knockout overlay; the knockout overlay moves the user into the knockout state after 3
 * seconds.
 */
package com.valletix.wangxiao_plugin;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.valletix.wangxiao_base.LabelView;
import com.valletix.wangxiao_plugin.adapter.DisScrollGridLayoutManager;
import com.valletix.wangxiao_plugin.adapter.KnockoutOutAdapter;
import com.valletix.wangxiao_plugin.adapter.KnockoutRestAdapter;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.tools.ViewUtil;
import com.jalrorix.util.Spanny;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.WangXiaoActivity;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.Races;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.event.LongpollEvent;
import com.jalrorix.wangxiao.util.RxTimerUtil;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.view.JumpingSizeSpan;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;
import com.transitionseverywhere.extra.Scale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *   淘汰赛习题界面，数据来自 {@link WangXiaoActivity}。
 *   答错时使用复活卡，复活卡用完则被淘汰。
 */
public class RaceExerciseFragment extends BaseExerciseFragment implements View.OnClickListener {
    /**
     * user_state holds one of these three values. REVIVAL means actively answering, LOOK means
     * watching a race that was entered after its first exercise, and KNOCKOUT means the chance
     * count has gone below zero; updateUserState picks among them.
     */
    private static final int USER_STATE_KNOCKOUT = 1;
    private static final int USER_STATE_LOOK = 2;
    private static final int USER_STATE_REVIVAL = 3;

    private Group gp_knockout_playing, gp_knockout_wait;
    private LabelView lb_knockout_title, lb_knockout_lesson_time_count, lb_knockout_lesson_revival_count, lb_knockout_rest_count, lb_knockout_out_count;
    private TextView tv_knockout_playing_time, tv_knockout_wait_time;

    private RxTimerUtil revivalTimer, knockoutTimer;

    /**
     * secondsUtilFinish is the race countdown from the host, and computeExercise derives the
     * exercise index and the answer time from it; oldIndex starts at -1 so the first
     * showCurrentExercise call always renders.
     */
    private int user_state,  oldIndex = -1, secondsUtilFinish;  //oldIndex：上次展示的题目下标
    /**
     * Set only by computeExercise, and kept unchanged when the countdown is beyond the total of
     * all exercise durations.
     */
    private int currentIndex;  //应该在哪一道题
    /**
     * Remaining revival chances: it drops by one on each wrong or timed-out answer while playing,
     * and any value below zero means knocked out.
     */
    private int revivalCount;
    /**
     * Seconds left to answer the current exercise; it is zero or negative during the results time
     * after the last exercise.
     */
    private int exerciseTime;

    /**
     * Set only at the end of a successful onViewCreated; when the exit dialog is shown it stays
     * false, so the tick and longpoll handlers never touch unbound views.
     */
    private boolean viewCreated;
    /**
     * Cleared when a new exercise is shown and set by submitExercise, so the time-out submit in
     * onRaceTimeTick fires at most once per exercise.
     */
    private boolean exerciseSubmitted;

    private KnockoutRestAdapter restAdapter;
    //复活卡界面
    private ConstraintLayout fl_knockout_revival_use, fl_knockout_revival_dead;
    private LabelView lb_revival_sub;
    private ImageView iv_revival_knockout, iv_revival_auto;

    //淘汰区和休息区列表
    private KnockoutOutAdapter outAdapter;
    private RecyclerView rc_knockout_rest, rc_knockout_out;

    private ScrollView exerciseScrollView;
    private ViewGroup exerciseLayout;


    private Exercise currentExercise;
    /**
     * Both lists are cleared and rebuilt on every showUserIcon call.
     */
    private List<Races.User> restUsers = new ArrayList<>();
    private List<Races.User> outUsers = new ArrayList<>();


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LayoutInflater wrapLayoutInflater = chooseLayoutInflater(inflater);
        return wrapLayoutInflater.inflate(R.layout.fragment_wx_race_execrise, container, false);
    }

    /**
     * Order matters here: initView loads secondsUtilFinish and revivalCount before computeExercise
     * uses them, updateUserState needs the currentIndex that computeExercise sets, and
     * showUserIcon needs the resulting user_state.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Races.Race currentRace = getCurrentRace();
        if (currentRace == null || currentRace.exercises == null || currentRace.exercises.size() <= 0) {
            showExitDialog();
            return;
        }

        findView(view);
        initView();
        computeExercise(currentRace, secondsUtilFinish);   //得到当前对应的题和在题中的时间
        showCurrentExercise(currentRace.exercises, currentIndex);    //展示当前对应的exercise
        updateUserState(true);

        showUserIcon(currentRace);

        viewCreated = true;
    }


    /**
     * The confirm button finishes the activity; nothing is shown when the fragment has no
     * activity.
     */
    private void showExitDialog() {
        String title = "提醒";
        String message = "您的网络不佳，请移至网络良好的地方，并退出教室重新进入哦！";
        String submit = "确认";
        if (activity != null) {
            activity.showDialog(title, message, submit, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });
        }

    }

    /**
     * The rest grid has 4 columns and the out grid has 2, both with scrolling turned off. A
     * negative chance count is shown as ×0.
     */
    private void initView() {
        setExerciseLayout(exerciseLayout);

        secondsUtilFinish = ((WangXiaoActivity) activity).getRaceCountdown();
        revivalCount = ((WangXiaoActivity) activity).getMyCurrentChance();
        lb_knockout_lesson_revival_count.setText(WxUtils.format("×%d", revivalCount >= 0 ? revivalCount : 0));//还有几个复活机会

        DisScrollGridLayoutManager restGridLayoutManager = new DisScrollGridLayoutManager(getContext(), 4, GridLayoutManager.VERTICAL, false);
        restGridLayoutManager.setScrollEnabled(false);
        rc_knockout_rest.setLayoutManager(restGridLayoutManager);
        restAdapter = new KnockoutRestAdapter();
        rc_knockout_rest.setAdapter(restAdapter);


        DisScrollGridLayoutManager outUsersGridLayoutManager = new DisScrollGridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
        outUsersGridLayoutManager.setScrollEnabled(false);
        rc_knockout_out.setLayoutManager(outUsersGridLayoutManager);
        outAdapter = new KnockoutOutAdapter();
        rc_knockout_out.setAdapter(outAdapter);
    }

    /**
     * Binds every view this fragment updates. The isOtt branch uses a solid background, hides the
     * help icon and turns off focus on both lists; the other branch shows the back button and
     * routes the back and help clicks to onClick.
     */
    private void findView(View view) {
        lb_knockout_title = view.findViewById(R.id.lb_knockout_title);   //正在播放的第几道题
        tv_knockout_playing_time = view.findViewById(R.id.tv_knockout_playing_time);  //本题剩余答题时间
        tv_knockout_wait_time = view.findViewById(R.id.tv_knockout_wait_time);  //等待竞答倒计时

        gp_knockout_playing = view.findViewById(R.id.gp_knockout_playing);   //正在答题
        gp_knockout_wait = view.findViewById(R.id.gp_knockout_wait);  //等待倒计时

        lb_knockout_lesson_time_count = view.findViewById(R.id.lb_knockout_lesson_time_count);   //课程剩余时间

        lb_knockout_lesson_revival_count = view.findViewById(R.id.lb_knockout_lesson_revival_count);  //复活次数
        lb_knockout_rest_count = view.findViewById(R.id.lb_knockout_rest_count);  //休息区人数
        lb_knockout_out_count = view.findViewById(R.id.lb_knockout_out_count);  //淘汰区人数


        rc_knockout_rest = view.findViewById(R.id.rc_knockout_rest);  //休息区
        rc_knockout_out = view.findViewById(R.id.rc_knockout_out);  //淘汰区

        lb_knockout_lesson_time_count.setText(WxUtils.makeTimeString(secondsUtilFinish));

        exerciseScrollView = view.findViewById(R.id.knockout_left_panel);  //题目所在的滚动布局
        exerciseLayout = view.findViewById(R.id.exercise_frame);

        //复活
        fl_knockout_revival_use = view.findViewById(R.id.fl_knockout_revival_use);  //正在使用复活卡，还剩几张
        iv_revival_auto = view.findViewById(R.id.iv_knockout_revival_auto);   //使用自动复活
        lb_revival_sub = view.findViewById(R.id.lb_knockout_revival_sub);  //使用复活卡，还有几张

        //淘汰
        fl_knockout_revival_dead = view.findViewById(R.id.fl_knockout_revival_dead);
        iv_revival_knockout = view.findViewById(R.id.iv_knockout_revival_knockout);

        fl_knockout_revival_use.setClickable(true);
        fl_knockout_revival_dead.setClickable(true);



        ImageView iv_revival_help = view.findViewById(R.id.iv_knockout_revival_help);
        if (activity.isOtt){//OTT端 背景
            view.setBackgroundColor(0xFF66BB6A);
            iv_revival_help.setVisibility(View.GONE);
            rc_knockout_rest.setFocusable(false);
            rc_knockout_out.setFocusable(false);
            rc_knockout_rest.setFocusableInTouchMode(false);
            rc_knockout_out.setFocusableInTouchMode(false);
        } else {
            view.setBackgroundResource(R.drawable.wx_interupt_bg);
            view.setClickable(true);
            ImageView iv_exercise_back = view.findViewById(R.id.iv_knockout_exercise_back);//返回
            iv_exercise_back.setVisibility(View.VISIBLE);
            iv_exercise_back.setOnClickListener(this);

            ViewUtil.expandTouchArea(iv_revival_help, 20);
            iv_revival_help.setOnClickListener(this);
        }

    }


    /**
     * Returns null when the fragment is detached, and every caller checks for it.
     */
    @Nullable
    private Races.Race getCurrentRace() {
        if (activity != null) {
            return ((WangXiaoActivity) activity).getCurrentRace();
        } else {
            return null;
        }
    }

    /**
     * Only a stage whose name equals the literal in the check updates the lesson time label.
     */
    @Override
    public void onStageTimeTick(Schedule.Stage stage, int secondsUtilFinish) {
        if (!viewCreated) {
            return;
        }

        if (stage.name.equals("课前预习") && lb_knockout_lesson_time_count != null) {//课程剩余时间
            lb_knockout_lesson_time_count.setText(WxUtils.makeTimeString(secondsUtilFinish));
        }
    }

    /**
     * The time-out check reads exerciseTime from the previous tick, before computeExercise
     * overwrites it, so a value of 1 means the last second of the exercise. Submitting with false
     * and an empty answer posts no answer message, but while playing it still costs a chance.
     */
    public void onRaceTimeTick(Races.Race race, int secondsUtilFinish) {
        if (!viewCreated) {
            return;
        }
        this.secondsUtilFinish = secondsUtilFinish;  //与多个倒计时相关


        if (!exerciseSubmitted && exerciseTime == 1) {  //(剩余)答题时间到了，提交
            userClicked = true;
            submitExercise(false, "");  //时间到了，提交当前
        }

        Races.Race currentRace = getCurrentRace();
        if (currentRace != null) {
            computeExercise(currentRace, secondsUtilFinish);   //更新 currentIndex 和 exerciseTime(答题剩余时间)
            updateRaceCountdown();
            //showCurrentExercise更新currentExercise
            showCurrentExercise(currentRace.exercises, currentIndex);
        }
    }


    /**
     * The longpoll message itself is not read; the lists are rebuilt from the race the host
     * already holds.
     */
    public void onLongpollMessage(LongpollEvent longpollEvent) {  //刷新休息区和淘汰区
        if (!viewCreated) {
            return;
        }
        Races.Race currentRace = getCurrentRace();
        if (currentRace != null) {
            showUserIcon(currentRace);
        }
    }


    //重新排布  restUsers  outUsers
    private void showUserIcon(Races.Race race) {
        restUsers.clear();
        outUsers.clear();

        for (Races.User user : race.users) {
            if (user.id == race.me.id) {  //我
                // Marks the shared race.me object and writes the local chance count into it, so
                // the adapters can show it.
                race.me.is_me = true;
                race.me.chances = revivalCount;

                if (user_state == USER_STATE_KNOCKOUT) { //被淘汰
                    outUsers.add(race.me);
                } else if (user_state == USER_STATE_REVIVAL) { //复活 --> 放在休息区最前面
                    restUsers.add(0, race.me);
                }
            } else {
                if (user.chances < 0) {  //淘汰区
                    outUsers.add(user);
                } else {
                    restUsers.add(user);
                }
            }

        }


        restAdapter.setRestUsers(restUsers.size() > 8 ? restUsers.subList(0, 8) : restUsers);

        // The out list keeps its last 8 entries, unlike the rest list, which keeps its first 8.
        outAdapter.setOutUsers(outUsers.size() > 8 ? outUsers.subList(outUsers.size() - 8, outUsers.size()) : outUsers);

        int normalCount = race.total_user_count - race.failed_user_count;
        int outCount = race.failed_user_count;

        if (restUsers.size() < 8) {
            lb_knockout_rest_count.setText(String.valueOf(restUsers.size()));//刷新 休息区人数
        } else {
            lb_knockout_rest_count.setText(String.valueOf(normalCount));//刷新 休息区人数    剩余活着的
        }
        if (outUsers.size() < 8) {
            lb_knockout_out_count.setText(String.valueOf(outUsers.size()));//刷新 淘汰区人数
        } else {
            lb_knockout_out_count.setText(String.valueOf(outCount));//刷新 淘汰区人数       当前所有淘汰人数(不是最后8个)
        }
    }

    //计算 currentIndex 和 exerciseTime(答题剩余时间)
    private void computeExercise(Races.Race race, int secondsUtilFinish) {
        int howManySecondsExercise = race.show_result_duration;  //先减去展示结果的时间
        for (int i = race.exercises.size() - 1; i >= 0; i--) {
            Exercise exercise = race.exercises.get(i);

            if (exercise.max_duration + howManySecondsExercise >= secondsUtilFinish) {
                currentIndex = i;
                exerciseTime = secondsUtilFinish - howManySecondsExercise;
                break;
            } else {
                howManySecondsExercise = howManySecondsExercise + exercise.max_duration;  //指定各个题的开始时间
            }
        }
    }

    /**
     * Updates whichever countdown group updateUserState made visible. The title uses a one-based
     * index, for example "第3题 共5题" for index 2 of 5.
     */
    private void updateRaceCountdown() {
        Races.Race currentRace = getCurrentRace();
        if (currentRace != null) {

            if (user_state == USER_STATE_REVIVAL) {  //正在竞答  title：正在答的第几道     cntDown：本道题剩余答题时间
                lb_knockout_title.setText(WxUtils.format("第%d题 共%d题", currentIndex + 1, currentRace.exercises.size()));

                // At 5 seconds or less, the last digit is shown with a jumping-size span behind a
                // fixed "00:0" prefix. The sound replays on every tick in this range. In the results
                // time after the last question exerciseTime is 0 or less, which shows as 00:00.
                if (exerciseTime > 0 && exerciseTime <= 5) {
                    activity.playSound("05\u62a2\u7ea2\u5305-\u5012\u8ba1\u65f6.mp3");
                    Spanny spanny = new Spanny("00:0").append(String.valueOf(exerciseTime), new JumpingSizeSpan(tv_knockout_playing_time, 1.8F, 500));
                    tv_knockout_playing_time.setText(spanny);
                } else {
                    tv_knockout_playing_time.setText(WxUtils.makeTimeString(exerciseTime));//真实剩余时间
                }
            } else {
                // In the last race the results time is left out of the shown countdown: 70 seconds
                // left with a show_result_duration of 10 shows 01:00 if makeTimeString formats as
                // mm:ss.
                int race_size = ((WangXiaoActivity) activity).getRaces().size();
                int current_race_index = ((WangXiaoActivity) activity).getCurrentRaceIndex();
                if (current_race_index < race_size - 1) {  //不是最后一场  等待下一场的竞答倒计时
                    tv_knockout_wait_time.setText(WxUtils.format("下场竞答倒计时 %s", WxUtils.makeTimeString(secondsUtilFinish)));
                } else {
                    tv_knockout_wait_time.setText(WxUtils.format("本场竞答结束倒计时 %s", WxUtils.makeTimeString(secondsUtilFinish - currentRace.show_result_duration)));
                }
            }
        }
    }


    /**
     * Returns early while the index is unchanged, so that per-second ticks do not re-render the
     * exercise or reset an answer already submitted.
     */
    private void showCurrentExercise(List<Exercise> exercises, int currentIndex) {
        if (getExerciseLayout() == null) {
            return;
        }

        if (currentIndex == oldIndex) {
            return;
        }

        resetExercise();
        Exercise exercise = exercises.get(currentIndex);
        currentExercise = exercise;

        parseCurrentExercise(exercise);
        oldIndex = currentIndex;
        exerciseSubmitted = false;

    }

    /**
     * Marks the correct choice with the right-answer image.
     */
    @Override
    protected void showCorrectChoice(ImageView choiceResultView) {
        choiceResultView.setImageResource(R.drawable.wx_exercise_right);
        choiceResultView.setVisibility(View.VISIBLE);
    }

    /**
     * exerciseSubmitted is set first, so the time-out path cannot submit the same exercise again.
     */
    @Override
    protected void submitExercise(boolean is_correct_exercise, String actual_answer) {

        exerciseSubmitted = true;
        // Only watching suppresses the answer message, so a knocked-out user still posts answers.
        // speed is the number of seconds used: a max_duration of 30 with 12 seconds left gives 18.
        if (!TextUtils.isEmpty(actual_answer) && user_state != USER_STATE_LOOK) {  //用户选择的答案不为空。且 不是正在观战。时
            JsonObject jsonObject = new JsonObject();
            jsonObject.add("type", new JsonPrimitive("answer"));

            JsonArray data = new JsonArray();
            JsonObject exerciseInfo = new JsonObject();
            exerciseInfo.add("exercise_id", new JsonPrimitive(currentExercise.id));
            exerciseInfo.add("user_answer", new JsonPrimitive(actual_answer));
            exerciseInfo.add("is_correct", new JsonPrimitive(is_correct_exercise));
            exerciseInfo.add("speed", new JsonPrimitive(currentExercise.max_duration - exerciseTime));

            data.add(exerciseInfo);
            jsonObject.add("data", data);

            ((WangXiaoActivity) activity).postRaceMessage(jsonObject.toString());

            LoggerUtil.e(jsonObject.toString());
        }


        // A penalty applies only while playing. The fail message carries the chance count after
        // the decrement, and it includes the user id only when the race is still available.
        if (user_state == USER_STATE_REVIVAL) {

            if (!is_correct_exercise) {
                revivalCount--;
                JsonObject jsonObject = new JsonObject();
                jsonObject.add("type", new JsonPrimitive("fail"));

                JsonObject data = new JsonObject();

                JsonObject user = new JsonObject();
                user.add("chances", new JsonPrimitive(revivalCount));
                Races.Race currentRace = getCurrentRace();
                if (currentRace != null) {
                    user.add("id", new JsonPrimitive(currentRace.me.id));//我
                }
                data.add("user", user);

                jsonObject.add("data", data);
                ((WangXiaoActivity) activity).postRaceMessage(jsonObject.toString());
                LoggerUtil.e(jsonObject.toString());


                // Going from 0 to -1 knocks the user out; any value of 0 or above counts as a
                // revival.
                if (revivalCount < 0) { //复活卡用完，淘汰
                    showKnockoutAnim();
                        activity.playSound("01预习-本轮被淘汰.mp3");
                } else { //复活
                    showRevivalAnim();
                        activity.playSound("01预习-复活.mp3");
                }
            }
        }
    }


    //显示 复活动画
    private void showRevivalAnim() {
        fl_knockout_revival_use.setVisibility(View.VISIBLE);  //复活遮罩打开


        revivalTimer = new RxTimerUtil();
        revivalTimer.timer(1000, new RxTimerUtil.IRxNext() {

            @Override
            public void onTick(Long aLong) {

            }

            //刷新复活卡信息
            @Override
            public void onFinish() {
                fl_knockout_revival_use.setVisibility(View.GONE);  //隐藏复活卡界面

                //刷新复活卡数量
                lb_knockout_lesson_revival_count.setText(WxUtils.format("×%d", revivalCount));
            }
        });


        //正在使用复活卡，还剩几张    对复活图片做动画
        TransitionSet set = new TransitionSet();
        set.addTransition(new Scale(0.2f).addTarget(iv_revival_auto));  //放大
        set.addTransition(new Fade().addTarget(iv_revival_auto));  //渐变
        TransitionManager.beginDelayedTransition(fl_knockout_revival_use, set);
        lb_revival_sub.setText(WxUtils.format("复活卡-1，还剩%d张", revivalCount));
    }

    //淘汰动画
    private void showKnockoutAnim() {
        fl_knockout_revival_dead.setVisibility(View.VISIBLE);
        knockoutTimer = new RxTimerUtil();
        knockoutTimer.timer(3 * 1000, new RxTimerUtil.IRxNext() {
            @Override
            public void onTick(Long aLong) {

            }

            @Override
            public void onFinish() {
                fl_knockout_revival_dead.setVisibility(View.GONE);  //淘汰遮罩界面隐藏
                updateUserState(false);//更新我的状态

                Races.Race currentRace = getCurrentRace();
                if (currentRace != null) {
                    showUserIcon(currentRace);  //把我放进淘汰区
                }
            }
        });

        TransitionSet set = new TransitionSet();
        set.addTransition(new Scale(0.2f).addTarget(iv_revival_knockout));
        set.addTransition(new Fade().addTarget(iv_revival_knockout));
        TransitionManager.beginDelayedTransition(fl_knockout_revival_dead, set);
    }



    /**
     * lookAtFirst is true only at view creation. A user who enters at exercise 0 plays right away,
     * while one who enters at a later exercise watches. A knocked-out user always gets the
     * knockout state, whatever the index.
     */
    private void updateUserState(boolean lookAtFirst) {

        if (revivalCount < 0) { //已淘汰
            user_state = USER_STATE_KNOCKOUT;
        } else {
            if (currentIndex == 0) {   //第一题
                user_state = USER_STATE_REVIVAL;
            } else {
                user_state = lookAtFirst ? USER_STATE_LOOK : USER_STATE_REVIVAL;
            }
        }
        Races.Race race = getCurrentRace();

        if (race != null) {
            // race.me.watching is 1 only in the watching state.
            race.me.watching = user_state == USER_STATE_LOOK ? 1 : 0; //改user  watching
        }

        if (user_state == USER_STATE_REVIVAL) {
            gp_knockout_playing.setVisibility(View.VISIBLE);
            gp_knockout_wait.setVisibility(View.GONE);    //等待竞答的...
        } else {
            gp_knockout_playing.setVisibility(View.GONE);
            gp_knockout_wait.setVisibility(View.VISIBLE);
        }

        updateRaceCountdown();  //刷新倒计时
    }


    /**
     * Returns true only when the content is taller than the viewport by more than 50 dp. Example:
     * with a viewport of 600 px, content of 700 px and 50 dp equal to 150 px, 600 < 550 is false,
     * so the answer is no.
     */
    private boolean canScroll() {
        boolean flag = true;
        View child = exerciseScrollView.getChildAt(0);
        if (child == null) {
            flag = false;
        } else {
            int childHeight = child.getHeight();
            int minOverflow = Utils.dp2px(activity, 50);
            if (exerciseScrollView.getHeight() < childHeight - minOverflow) {
                flag = true;
            } else {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Jumps to the top first. For scrollable content it posts a scroll to the bottom after 100 ms
     * and a scroll back to the top after 500 ms.
     */
    @Override
    protected void finishInflate() {
        exerciseScrollView.scrollTo(0, 0);
        if (activity != null && canScroll()) {
            scrollBottom();
            scrollTop();
        }
    }

    private void scrollTop() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                exerciseScrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        };
        handler.postDelayed(runnable, 500);
    }

    private void scrollBottom() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                exerciseScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        };
        handler.postDelayed(runnable, 100);
    }

    /**
     * The help dialog shows only the last entry of the rule items, and nothing happens when that
     * list is null or empty.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_knockout_exercise_back) {
            activity.onBackPressed();
        } else if (id == R.id.iv_knockout_revival_help) {

            if (activity instanceof WangXiaoActivity) {
                WangXiaoActivity wangXiaoActivity = (WangXiaoActivity) activity;
                Races.Rule rule = wangXiaoActivity.getRule();

                if (rule != null && rule.items != null) {
                    List<String> strings = Arrays.asList(rule.items);
                    if (strings.size() == 0) return;
                    activity.showContentLeftDialog("什么是复活卡？",
                            strings.get(strings.size() - 1), "我知道了", null);
                }
            }
        }
    }


    /**
     * Cancelling the timers keeps their onFinish callbacks from touching the overlays and lists
     * after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (revivalTimer != null) {
            revivalTimer.cancel();
        }
        if (knockoutTimer != null) {
            knockoutTimer.cancel();
        }
    }


}
