/*
 * Drives the competition screen of a live lesson: a countdown to each race, the rules, the avatars
 * of users who joined, the previous round's winners and, after the last race, a personal summary
 * card. The host WangXiaoActivity holds the race data, and timer ticks, long-poll events and
 * result callbacks read its current race index, race state, rule, results and chances, then push
 * them into the views. A race index of -1 switches the layout to summary mode, with the result
 * card inflated on demand from a ViewStub. findView must run before initData, because most methods
 * use the view fields it fills. Per-race fields (currentRace, raceChange, resultUpdate, users,
 * headerCount) decide when the avatar grid is rebuilt and when the winners list is redrawn.
 */
package com.valletix.wangxiao_plugin;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.style.BulletSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import de.hdodenhof.circleimageview.CircleImageView;
import com.valletix.wangxiao_base.HeadGridView;
import com.valletix.wangxiao_base.LabelView;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.tools.ViewUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Spanny;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.WangXiaoActivity;
import com.jalrorix.wangxiao.bean.Races;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.event.LongpollEvent;
import com.jalrorix.wangxiao.util.WxUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

public class CompetitionFragment extends PluginFragment {

    private LabelView interruptTitle;
    private LabelView interruptTimer;
    private LabelView tvCompeteIntro;
    private LabelView tvLessonTime;
    private LabelView tvResurgenceNum;
    private ImageView ivQuestion2;
    private LabelView joinNum;
    private LabelView scoreText2;
    private Group leftGroup;
    private LabelView raceResultTitle;

    /**
     * The summary card and its children stay null until initResult inflates resultViewStub; only
     * code that runs after initResult may touch them.
     */
    private View resultView;
    private ViewStub resultViewStub;
    private CircleImageView header;
    private LabelView resultTitle;
    private LabelView raceNum;
    private LabelView successNum;
    private LabelView scoreNum;
    private ImageView ivJoin;
    private ImageView ivPreview;

    private HeadGridView headerViewContainer;
    private Group allFailGroup;
    private RecyclerView raceInfoList;
    private RecyclerView raceList;
    private Group timerGroup;

    //实际复活次数，-1表示尚未初始化
    private int chance = -1;
    //是否显示自己的头像
    private boolean showMyHeader;
    //用于比赛倒计时文字切换服场次
    private Races.Race currentRace;
    //用于标记是否已更新上轮结果
    private boolean resultUpdate;

    private ResultAdapter resultAdapter;
    private InfoAdapter infoAdapter;
    /**
     * Built by onGetRaceStatistics from the statistics JSON and passed to shareRaceImage when
     * ivJoin is tapped; stays null until statistics arrive, so the share tap does nothing before
     * then.
     */
    private Races.Winner winner;
    /**
     * What value for the message that re-enables sharing one second after a share tap;
     * handleMessage matches on it.
     */
    private static final int MSG_SHAREABLE = 100;

    private boolean shareRace = true;//是否允许点击，防止多次点击

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflater comes from the inherited chooseLayoutInflater instead of the one passed in,
        // so the plugin's layout resources are used.
        inflater = chooseLayoutInflater(inflater);
        View view = inflater.inflate(R.layout.fragment_wx_competition, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: initData and refreshData dereference the view fields without null checks,
        // so every view must be looked up first.
        findView(view);
        initData();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_SHAREABLE) {
            // Ends the one-second lock that the ivJoin click handler sets after starting a share.
            // The message still goes on to the superclass.
            shareRace = true;
        }
        return super.handleMessage(msg);
    }

    private void findView(View view) {
        interruptTitle = view.findViewById(R.id.interupt_title);
        interruptTimer = view.findViewById(R.id.interupt_timer);
        tvResurgenceNum = view.findViewById(R.id.tvResurgenceNum);
        // Kept local because only its click listener, set below, needs it.
        ImageView ivQuestion1 = view.findViewById(R.id.ivQuestion1);
        ivQuestion2 = view.findViewById(R.id.ivQuestion2);
        joinNum = view.findViewById(R.id.joinNum);
        scoreText2 = view.findViewById(R.id.scoreText2);
        headerViewContainer = view.findViewById(R.id.headerContainer);
        tvLessonTime = view.findViewById(R.id.tv_time);
        tvCompeteIntro = view.findViewById(R.id.tvCompeteIntro);
        raceInfoList = view.findViewById(R.id.raceInfoList);
        raceList = view.findViewById(R.id.raceList);
        allFailGroup = view.findViewById(R.id.allFailGroup);
        leftGroup = view.findViewById(R.id.group1);
        raceResultTitle = view.findViewById(R.id.result_title);
        resultViewStub = view.findViewById(R.id.race_result_vs);
        timerGroup = view.findViewById(R.id.timerGroup);
        // OTT mode has no touch target for the help icons or avatars, so they are hidden, and the
        // lists are made unfocusable so they do not take focus.
        if (activity.isOtt) {
            view.setBackgroundColor(0xff66bb6a);
            ivQuestion1.setVisibility(View.GONE);
            ivQuestion2.setVisibility(View.GONE);
            headerViewContainer.setVisibility(View.GONE);
            raceInfoList.setFocusable(false);
            raceInfoList.setFocusableInTouchMode(false);
            raceList.setFocusable(false);
            raceList.setFocusableInTouchMode(false);
        } else {
            view.setBackgroundResource(R.drawable.wx_interupt_bg);
            // Enlarges the tappable area of the small help icon by 30 through ViewUtil before the
            // listener is attached.
            ViewUtil.expandTouchArea(ivQuestion1, 30);
            ivQuestion1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity instanceof WangXiaoActivity) {
                        Races.Rule rule = ((WangXiaoActivity) activity).getRule();
                        if (rule == null || rule.items == null) {
                            return;
                        }
                        // The last rule item is taken to be the resurgence-card explanation. Every
                        // other item is the race rule, shown by the second icon. For example,
                        // items [a, b, c] give "c" here.
                        List<String> list = Arrays.asList(rule.items);
                        int size = list.size();
                        if (size == 0) {
                            return;
                        }
                        // Safe only because size was checked above; with one item, that item is
                        // shown.
                        String content = list.get(size - 1);
                        activity.showContentLeftDialog("什么是复活卡？", content, "我知道了", null);
                    }
                }
            });
            ViewUtil.expandTouchArea(ivQuestion2, 30);
            ivQuestion2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity instanceof WangXiaoActivity) {
                        Races.Rule rule = ((WangXiaoActivity) activity).getRule();
                        if (rule == null || rule.items == null) {
                            return;
                        }
                        List<String> list = Arrays.asList(rule.items);
                        // Without a title the dialog is not shown at all, even when items exist.
                        if (rule.title == null) {
                            return;
                        }
                        StringBuilder sb = new StringBuilder();
                        // Joins every item except the last with newlines. For [a, b, c] the loop
                        // runs i = 0 and 1: it appends "a", then "\n", then "b", and breaks at i
                        // == size - 2, so no trailing newline is added. With a single item the
                        // loop does not run and the body is empty.
                        for (int i = 0; i < list.size() - 1; i++) {
                            String info = list.get(i);
                            sb.append(info);
                            if (i == list.size() - 2) {
                                break;
                            }
                            sb.append("\n");
                        }
                        activity.showContentLeftDialog(rule.title, sb.toString(), "我知道了", null);
                    }
                }
            });
        }
    }


    @Override
    public void onStageTimeTick(Schedule.Stage stage, int secondsUtilFinish) {
        if (tvLessonTime != null) {
            tvLessonTime.setText(WxUtils.makeTimeString(secondsUtilFinish));
        }
    }

    /**
     * Runs on each race countdown tick. A new race id, or the first tick, retitles the countdown,
     * remembers the race and sets raceChange, which tells the next showUsersHeader call to rebuild
     * the avatar grid from scratch.
     */
    public void onRaceTimeTick(Races.Race race, int secondsUtilFinish) {
        if (currentRace == null || currentRace.id != race.id) {
            // setRaceIndex reads the activity's current index, not the race argument, so the title
            // follows what the activity reports.
            setRaceIndex();
            currentRace = race;
            raceChange = true;
        }
        if (activity instanceof WangXiaoActivity) {
            WangXiaoActivity wangXiaoActivity = (WangXiaoActivity) activity;
            int raceState = wangXiaoActivity.getRaceState();
            if (raceState == 1) {
                // The race countdown covers the wait, the exercise and the result display, so
                // subtracting the last two leaves the time until the exercise starts. Example: 100
                // s left, 60 s exercise, 30 s results gives 10.
                int secondsToExercise = secondsUtilFinish - race.exercise_duration - race.show_result_duration;
                // The host's overlay countdown appears only in the last five seconds, and again on
                // every later tick in state 1.
                if (secondsToExercise <= 5) {
                    wangXiaoActivity.showCountDownTime(secondsToExercise);
                }
                if (interruptTimer != null) {
                    interruptTimer.setText(WxUtils.makeTimeString(secondsToExercise));
                    // Refreshes the chance count, join count, reward and previous-round result on
                    // each tick. updateResult is limited by resultUpdate, so the winners list is
                    // redrawn only once per race.
                    refreshData();
                }
            } else if (raceState == 3) {
                // In state 3 the flag is cleared so the next race's countdown can show the result
                // that has just come in.
                resultUpdate = false;
            }
        }
    }

    private void initResult() {
        // A ViewStub can be inflated only once, so the card's child views are looked up once and
        // kept. Later calls reuse them and only reapply visibility and listeners.
        if (resultView == null) {
            resultView = resultViewStub.inflate();
            header = resultView.findViewById(R.id.header);
            resultTitle = resultView.findViewById(R.id.resultTitle);
            raceNum = resultView.findViewById(R.id.raceNum);
            successNum = resultView.findViewById(R.id.successNum);
            scoreNum = resultView.findViewById(R.id.scoreNum);
            ivJoin = resultView.findViewById(R.id.ivJoin);
            ivPreview = resultView.findViewById(R.id.ivPreview);
        }
        if (activity.isOtt) {
            ivJoin.setVisibility(View.GONE);
            header.setVisibility(View.GONE);
            resultTitle.setVisibility(View.GONE);
            // In OTT mode the preview button is re-anchored between the two guidelines and made
            // focusable so a remote can select it.
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) ivPreview.getLayoutParams();
            lp.leftToLeft = R.id.v_guideline3;
            lp.rightToRight = R.id.v_guideline5;
            ivPreview.setLayoutParams(lp);
            ivPreview.setFocusable(true);
        } else {
            ivJoin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps until MSG_SHAREABLE clears the lock, which stops repeated taps
                    // from starting several shares within a second.
                    if (!shareRace) {
                        return;
                    }
                    if (winner != null && activity instanceof WangXiaoActivity) {
                        ((WangXiaoActivity) activity).shareRaceImage(winner);
                        shareRace = false;
                        handler.sendEmptyMessageDelayed(MSG_SHAREABLE, 1000);
                    }
                }
            });
        }
        ivPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only reads the share lock, so the preview does not open during the second
                // after a share tap.
                if (!shareRace) {
                    return;
                }
                if (activity instanceof WangXiaoActivity) {
                    ((WangXiaoActivity) activity).showPreview();
                }
            }
        });
    }

    /**
     * Receives the overall statistics JSON once the races end and turns the screen into summary
     * mode: the countdown, avatars and rules are hidden and the result card is filled. It returns
     * if findView has not run yet.
     */
    public void onGetRaceStatistics(String result) {
        LoggerUtil.d("收到竞答总结果：" + result);
        if (resultViewStub == null) {
            return;
        }
        leftGroup.setVisibility(View.GONE);
        headerViewContainer.setVisibility(View.GONE);
        ivQuestion2.setVisibility(View.GONE);
        initResult();
        raceInfoList.setVisibility(View.GONE);
        timerGroup.setVisibility(View.INVISIBLE);
        raceResultTitle.setVisibility(View.VISIBLE);
        // Each field is read only when present, so a partial JSON leaves the matching views
        // unchanged. A Winner object is created only when "my_statistics" or "me" exists.
        Gson gson = new Gson();
        JsonObject jsonObject = gson.fromJson(result, JsonObject.class);
        Races.Winner winner = null;
        if (jsonObject.has("my_statistics")) {
            winner = new Races.Winner();
            JsonObject infoObject = jsonObject.get("my_statistics").getAsJsonObject();
            if (infoObject.has("entered_race")) {
                // A JSON number is read as an int and widened to long; the text shows the same
                // value.
                long enteredRace = infoObject.get("entered_race").getAsInt();
                raceNum.setText(String.valueOf(enteredRace));
            }
            if (infoObject.has("win_race")) {
                long winRace = infoObject.get("win_race").getAsInt();
                successNum.setText(String.valueOf(winRace));
            }
            if (infoObject.has("reward")) {
                JsonObject rewardObject = infoObject.get("reward").getAsJsonObject();
                if (rewardObject.has("score")) {
                    int score = rewardObject.get("score").getAsInt();
                    // Only the score is carried into the Winner's reward. The share image built
                    // from it has no other reward fields.
                    winner.reward = new Races.Reward();
                    winner.reward.score = score;
                    scoreNum.setText(String.valueOf(score));
                }
            }
        }
        if (jsonObject.has("me")) {
            if (winner == null) {
                winner = new Races.Winner();
            }
            JsonObject infoObject = jsonObject.get("me").getAsJsonObject();
            if (infoObject.has("id")) {
                winner.id = infoObject.get("id").getAsLong();
            }
            if (infoObject.has("thumbnail")) {
                String thumbnail = infoObject.get("thumbnail").getAsString();
                winner.thumbnail = thumbnail;
                // The default icon is both the placeholder and the error image, so the card always
                // shows some avatar.
                GlideUtil.loadImage(getContext(), thumbnail, R.drawable.wx_default_icon, R.drawable.wx_default_icon, false, 1, header);
            }
            if (infoObject.has("class_name")) {
                winner.class_name = infoObject.get("class_name").getAsString();
            }
            if (infoObject.has("chances")) {
                int chances = infoObject.get("chances").getAsInt();
                tvResurgenceNum.setText(WxUtils.format("×%d", chances));
            }
            if (infoObject.has("name")) {
                String name = infoObject.get("name").getAsString();
                winner.name = name;
                resultTitle.setText(WxUtils.format("%s的竞答成绩", name));
            }
        }
        // Replaces the field even with null when neither section is present, which turns the share
        // button into a no-op.
        this.winner = winner;
        setResurgenceNum();
        // The summary also lists the last race's winners, so the final result is shown below the
        // card.
        Races.Result[] results = ((WangXiaoActivity) activity).getRaceResults();
        if (results != null && results.length > 0) {
            showResult(results[results.length - 1]);
        }
    }

    /**
     * Forwarded straight to showResult; unlike updateResult it ignores the resultUpdate flag and
     * always redraws.
     */
    public void onGetRaceResult(Races.Result result) {
        showResult(result);
    }

    private void initData() {
        if (activity instanceof WangXiaoActivity) {
            // Index -1 means no current race and leads to the same summary layout as
            // onGetRaceStatistics. Otherwise the countdown screen is set up with the rule text and
            // the current avatars.
            int currentRaceIndex = ((WangXiaoActivity) activity).getCurrentRaceIndex();
            if (currentRaceIndex == -1) {
                leftGroup.setVisibility(View.GONE);
                headerViewContainer.setVisibility(View.GONE);
                ivQuestion2.setVisibility(View.GONE);
                initResult();
                raceInfoList.setVisibility(View.GONE);
                timerGroup.setVisibility(View.INVISIBLE);
                raceResultTitle.setVisibility(View.VISIBLE);
            } else {
                setRaceIndex();
                Races.Rule rule = ((WangXiaoActivity) activity).getRule();
                // Assumes getRule and getCurrentRace return non-null here, since both are
                // dereferenced directly.
                tvCompeteIntro.setText(rule.title);
                setRaceInfo(Arrays.asList(rule.items));
                Races.Race race = ((WangXiaoActivity) activity).getCurrentRace();
                showUsersHeader(race.users, race);
            }
            // Runs in both branches; for index -1 it still lets updateResult show the last race's
            // winners.
            refreshData();
        }
    }

    /**
     * Long-poll updates may bring new participants, so the avatar grid is refreshed; the event
     * itself is not read. showUsersHeader returns early when no user is new.
     */
    public void onLongpollMessage(LongpollEvent event) {
        if (activity instanceof WangXiaoActivity) {
            WangXiaoActivity contentActivity = (WangXiaoActivity) activity;
            int currentRaceIndex = contentActivity.getCurrentRaceIndex();
            int raceState = contentActivity.getRaceState();
            LoggerUtil.d("onLongpollMessage, raceState = " + raceState);
            if (currentRaceIndex != -1) {
                Races.Race race = contentActivity.getCurrentRace();
                showUsersHeader(race.users, race);
            }
        }
    }

    private void setRaceIndex() {
        if (activity instanceof WangXiaoActivity) {
            if (interruptTitle == null) {
                return;
            }
            // The activity's index starts at 0 and the title is 1-based, so index 0 shows race 1.
            int index = ((WangXiaoActivity) activity).getCurrentRaceIndex() + 1;
            interruptTitle.setText(WxUtils.format("第%d场竞答倒计时", index));
        }
    }

    private void setResurgenceNum() {
        if (activity instanceof WangXiaoActivity) {
            int currentRaceIndex = ((WangXiaoActivity) activity).getCurrentRaceIndex();
            if (currentRaceIndex != -1) {
                int tmpChance = ((WangXiaoActivity) activity).getMyCurrentChance();
                if (this.chance != tmpChance) {
                    // A negative count from the activity is shown as 0. The -1 start value of
                    // chance makes the first call always write the text.
                    this.chance = tmpChance < 0 ? 0 : tmpChance;
                    tvResurgenceNum.setText(WxUtils.format("×%d", this.chance));
                }
            }
        }
    }


    /**
     * Called from initData and from every state-1 tick. The casts assume the host is a
     * WangXiaoActivity.
     */
    private void refreshData() {
        setResurgenceNum();
        int currentRaceIndex = ((WangXiaoActivity) activity).getCurrentRaceIndex();
        if (currentRaceIndex != -1) {
            Races.Race race = ((WangXiaoActivity) activity).getCurrentRace();
            joinNum.setText(String.valueOf(race.total_user_count));
            scoreText2.setText(String.valueOf(race.reward_score));
        }
        updateResult(currentRaceIndex);
    }

    /**
     * 更新上一次结果人员列表
     */
    private void updateResult(int currentRaceIndex) {
        // Index 0 is the first race, so there is no earlier result to show. All later indexes hide
        // the rules list first.
        if (currentRaceIndex == 0) {
            return;
        }
        raceInfoList.setVisibility(View.GONE);
        Races.Result[] results = ((WangXiaoActivity) activity).getRaceResults();
        if (results == null || results.length <= 0) {
            return;
        }
        // When no race is current the last stored result is used. For example, with 3 results,
        // index -1 becomes 3 and shows results[2].
        if (currentRaceIndex == -1) {
            currentRaceIndex = results.length;
        }
        // For index 2 the result of race 1, results[1], is shown, since results are 0-based. When
        // that result has not arrived yet (index beyond length), it returns without setting
        // resultUpdate, so a later tick tries again.
        if (currentRaceIndex > results.length) {
            return;
        }
        if (resultUpdate) {
            return;
        }
        resultUpdate = true;
        Races.Result result = results[currentRaceIndex - 1];
        showResult(result);
    }

    private void showResult(Races.Result result) {
        // No winners means everyone failed, so the lists and intro text give way to allFailGroup.
        // Otherwise the intro label is reused as the winners-list heading.
        if (result == null || result.winners == null || result.winners.size() == 0) {
            raceList.setVisibility(View.GONE);
            raceInfoList.setVisibility(View.GONE);
            tvCompeteIntro.setVisibility(View.GONE);
            allFailGroup.setVisibility(View.VISIBLE);
        } else {
            tvCompeteIntro.setVisibility(View.VISIBLE);
            allFailGroup.setVisibility(View.GONE);
            raceList.setVisibility(View.VISIBLE);
            tvCompeteIntro.setText("上轮胜利者名单公示");
            setRaceResult(result);
        }
    }

    /**
     * Set by onRaceTimeTick when the race id changes and consumed by showUsersHeader, which then
     * drops the remembered users and clears every slot.
     */
    private boolean raceChange;
    /**
     * Users already placed in the grid for the current race. New entries are appended in arrival
     * order, so slot order follows first appearance.
     */
    private List<Races.User> users = new ArrayList<>();
    /**
     * Number of slots filled on the previous pass, used to blank the slots that are no longer
     * needed when the user count shrinks.
     */
    private int headerCount;

    /**
     * Fills the fixed-size avatar grid. If the signed-in user is among the users, their avatar
     * always goes in slot 0 with the "me" corner badge. Users before them move one slot right, so
     * with 4 slots and [A, me, B, C, D], A goes to 1, me to 0, B to 2, C to 3, and D is not shown.
     * Without the user each avatar keeps its list position.
     */
    public void showUsersHeader(List<Races.User> users, Races.Race race) {
        if (activity.isOtt) {
            return;
        }
        if (users == null || users.size() == 0) {
            return;
        }
        if (headerViewContainer == null) {
            return;
        }
        // The grid's slot count bounds how many avatars can show; a grid with no slots means
        // nothing to draw.
        final int size = headerViewContainer.getSize();
        if (size == 0) {
            return;
        }
        if (raceChange) {
            raceChange = false;
            this.users.clear();
            this.users.addAll(users);
            headerCount = 0;
            headerViewContainer.resetAllViews();
        } else {
            boolean hasNewUser = false;
            for (Races.User tmpUser : users) {
                // Membership relies on Races.User's equals, so only users it treats as new are
                // added. A call that adds nothing returns before any reload.
                if (!this.users.contains(tmpUser)) {
                    hasNewUser = true;
                    this.users.add(tmpUser);
                }
            }
            if (!hasNewUser) {
                return;
            }
        }
        final long myUserId = race.me.id;
        // At most one avatar per slot; users past the slot count are not loaded.
        int min = Math.min(size, this.users.size());
        showMyHeader = false;
        boolean contain = false;
        for (final Races.User user : this.users) {
            if (user.id == myUserId) {
                contain = true;
                break;
            }
        }
        //自己的头像固定在0号位，其他人依次后移
        for (int i = 0; i < min; i++) {
            final int position = i;
            final Races.User user = this.users.get(i);
            if (contain) {
                // When the user has not been reached yet, the last slot is held back because every
                // earlier avatar moved one slot right. For example, with 3 slots and [A, B, C,
                // me], A goes to 1, B to 2, and the loop stops at i = 2; me is then drawn in slot
                // 0 by the block after the loop.
                if (!showMyHeader && i == size - 1) {
                    break;
                } else {
                    if (myUserId == user.id) {
                        showMyHeader = true;
                    }
                    // The slot is the one at the time of the request, as showMyHeader stands now.
                    final int index = showMyHeader ? position : position + 1;
                    GlideUtil.loadDrawable(getContext(), user.thumbnail, R.drawable.wx_default_icon, R.drawable.wx_default_icon, false, 1, new GlideUtil.Callback() {
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            Logger.d("showUsersHeader，头像加载失败，" + user.thumbnail);
                            // The user's own avatar ignores index and always targets slot 0 with
                            // the badge, whichever callback fires.
                            if (myUserId == user.id) {
                                headerViewContainer.showImageAtIndex(0, errorDrawable);
                                headerViewContainer.showCornerViewAtIndex(0, R.drawable.wx_rank_me);
                            } else {
                                headerViewContainer.showImageAtIndex(index, errorDrawable);
                            }
                        }

                        @Override
                        public void onLoadStarted(Drawable placeholder) {
                            if (myUserId == user.id) {
                                headerViewContainer.showImageAtIndex(0, placeholder);
                                headerViewContainer.showCornerViewAtIndex(0, R.drawable.wx_rank_me);
                            } else {
                                headerViewContainer.showImageAtIndex(index, placeholder);
                            }

                        }

                        @Override
                        public void onResourceReady(Drawable resource) {
                            if (myUserId == user.id) {
                                headerViewContainer.showImageAtIndex(0, resource);
                                headerViewContainer.showCornerViewAtIndex(0, R.drawable.wx_rank_me);
                            } else {
                                headerViewContainer.showImageAtIndex(index, resource);
                            }
                        }
                    });
                }
            } else {
                // Without the signed-in user, there is no shift: list index equals slot index.
                GlideUtil.loadDrawable(getContext(), user.thumbnail, R.drawable.wx_default_icon, R.drawable.wx_default_icon, false, 1, new GlideUtil.Callback() {
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        Logger.d("showUsersHeader，头像加载失败，" + user.thumbnail);
                        headerViewContainer.showImageAtIndex(position, errorDrawable);
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        headerViewContainer.showImageAtIndex(position, placeholder);
                    }

                    @Override
                    public void onResourceReady(Drawable resource) {
                        headerViewContainer.showImageAtIndex(position, resource);
                    }
                });
            }
        }
        // Covers the case where the user is in the list but past the visible slots: their avatar
        // is loaded from the current race's "me" entry into slot 0.
        if (!showMyHeader && contain) {
            if (activity instanceof WangXiaoActivity) {
                final Races.Race currentRace = ((WangXiaoActivity) activity).getCurrentRace();
                if (currentRace != null && currentRace.me != null) {
                    GlideUtil.loadDrawable(getContext(), currentRace.me.thumbnail, R.drawable.wx_default_icon, R.drawable.wx_default_icon, false, 1, new GlideUtil.Callback() {
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            Logger.d("showUsersHeader，头像加载失败，" + currentRace.me.thumbnail);
                            headerViewContainer.showImageAtIndex(0, errorDrawable);
                            headerViewContainer.showCornerViewAtIndex(0, R.drawable.wx_rank_me);
                        }

                        @Override
                        public void onLoadStarted(Drawable placeholder) {
                            headerViewContainer.showImageAtIndex(0, placeholder);
                            headerViewContainer.showCornerViewAtIndex(0, R.drawable.wx_rank_me);
                        }

                        @Override
                        public void onResourceReady(Drawable resource) {
                            headerViewContainer.showImageAtIndex(0, resource);
                            headerViewContainer.showCornerViewAtIndex(0, R.drawable.wx_rank_me);
                        }
                    });
                }
            }
        }
        // Slots filled last time beyond the new count are reset through showImageAtIndex with 0.
        // For example, 5 before and 3 now resets slots 3 and 4.
        if (min < headerCount) {
            int temp = headerCount - min;
            for (int i = 0; i < temp; i++) {
                headerViewContainer.showImageAtIndex(min + i, 0);
            }
        }
        headerCount = min;
    }

    /**
     * Sets the layout manager and adapter on the first call. Later calls swap the list into the
     * existing adapter and refresh all rows; null or empty input leaves the list as it was.
     */
    public void setRaceInfo(List<String> infos) {
        if (infos == null || infos.size() == 0) {
            return;
        }
        if (raceInfoList.getLayoutManager() == null) {
            raceInfoList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        }
        if (raceInfoList.getAdapter() == null) {
            infoAdapter = new InfoAdapter(infos);
            raceInfoList.setAdapter(infoAdapter);
        } else {
            infoAdapter.infos = infos;
            infoAdapter.notifyDataSetChanged();
        }
    }

    public void setRaceResult(Races.Result result) {
        if (result == null || result.winners == null || result.winners.size() == 0) {
            return;
        }
        if (raceList.getLayoutManager() == null) {
            raceList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        }
        //把自己放在前面
        ListIterator<Races.Winner> iterator = result.winners.listIterator();
        Races.Winner remove = null;
        while (iterator.hasNext()) {
            Races.Winner winner = iterator.next();
            if (winner.id == result.me.id) {
                remove = winner;
                iterator.remove();
                break;
            }

        }
        if (remove != null) {
            result.winners.add(0, remove);
        }
        // The adapter is created once and then reused. The later branch relies on resultAdapter
        // having been set when the adapter was attached.
        if (raceList.getAdapter() == null) {
            resultAdapter = new ResultAdapter(result);
            raceList.setAdapter(resultAdapter);
        } else {
            resultAdapter.result = result;
            resultAdapter.notifyDataSetChanged();
        }
    }


    class InfoHolder extends RecyclerView.ViewHolder {

        TextView tvInfo;

        InfoHolder(View itemView) {
            super(itemView);
            tvInfo = itemView.findViewById(R.id.tvInfo);
        }
    }

    class InfoAdapter extends RecyclerView.Adapter<InfoHolder> {

        List<String> infos;

        InfoAdapter(List<String> infos) {
            this.infos = infos;
        }

        @NonNull
        @Override
        public InfoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_info_item, parent, false);
            return new InfoHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull InfoHolder holder, int position) {
            String info = infos.get(position);
            // The int given to BulletSpan is the gap between bullet and text, 3 dp converted to
            // pixels.
            BulletSpan bulletSpan = new BulletSpan(Utils.dp2px(activity, 3));
            Spanny spanny = new Spanny(info, bulletSpan);
            holder.tvInfo.setText(spanny);
        }

        @Override
        public int getItemCount() {
            return infos.size();
        }
    }

    class ResultHolder extends RecyclerView.ViewHolder {

        ImageView ivResultHeader;
        LabelView resultName;
        LabelView resultClass;
        ImageView headerStroke;

        ResultHolder(View itemView) {
            super(itemView);
            ivResultHeader = itemView.findViewById(R.id.ivResultHeader);
            resultName = itemView.findViewById(R.id.resultName);
            resultClass = itemView.findViewById(R.id.resultClass);
            headerStroke = itemView.findViewById(R.id.ivHeaderStroke);
        }
    }

    class HeadHolder extends RecyclerView.ViewHolder {

        LabelView headTitle;

        HeadHolder(View itemView) {
            super(itemView);
            headTitle = itemView.findViewById(R.id.head_title);
        }
    }

    /**
     * Adds a heading row above the winners, so row p shows winners[p - 1]. With 3 winners there
     * are 4 rows, and row 1 holds winners[0].
     */
    class ResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        final int TYPE_HEAD = 0;
        final int TYPE_CONTENT = 1;

        Races.Result result;

        ResultAdapter(Races.Result result) {
            this.result = result;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEAD) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_wx_result_head, parent, false);
                return new HeadHolder(view);
            } else {
                View view1 = LayoutInflater.from(getContext()).inflate(R.layout.layout_wx_result_item, parent, false);
                return new ResultHolder(view1);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (position == 0) {
                // The heading states one shared score for all winners and takes it from the first
                // winner's reward. After setRaceResult that first winner may be the signed-in
                // user.
                Races.Winner head = result.winners.get(0);
                HeadHolder headHolder = (HeadHolder) holder;
                headHolder.headTitle.setText(WxUtils.format("以下学员每人获得%d学分", head.reward.score));
            } else {
                Races.Winner winner = result.winners.get(position - 1);
                ResultHolder resultHolder = (ResultHolder) holder;
                // Rows are filled only while hosted by a WangXiaoActivity. Otherwise a recycled
                // row keeps whatever it showed before.
                if (activity instanceof WangXiaoActivity && winner != null) {
                    resultHolder.resultClass.setText(winner.class_name);
                    resultHolder.resultName.setText(winner.name);
                    GlideUtil.loadImage(getContext(), winner.thumbnail, R.drawable.wx_default_icon, R.drawable.wx_default_icon, false, 1, resultHolder.ivResultHeader);
                    // The signed-in user's row gets the "me" frame and every other row gets the
                    // plain frame, so a recycled row never keeps the wrong frame.
                    if (result.me != null && winner.id == result.me.id) {
                        GlideUtil.loadImage(getContext(), R.drawable.wx_rank_me, resultHolder.headerStroke);
                    } else {
                        GlideUtil.loadImage(getContext(), R.drawable.wx_fenzu_header_stroke, resultHolder.headerStroke);
                    }
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_HEAD : TYPE_CONTENT;
        }

        @Override
        public int getItemCount() {
            // The extra item is the heading row added in onBindViewHolder's position-0 branch.
            return result.winners.size() + 1;
        }
    }
}
