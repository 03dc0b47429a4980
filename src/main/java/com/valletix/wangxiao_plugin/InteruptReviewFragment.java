/*
 * Fills a two-group comparison panel from the hosting ReviewActivity's review data and the
 * per-group answer lists passed in through setGroupAnswers. showRightPanel takes the first two
 * groups and pairs each with its answer list by group id. It sets each group's avatar and name,
 * then walks each group's member ids. For each member it looks up the profile to load a head image
 * into that member's slot, and looks up the answer to pick a corner mark and count correct
 * answers. When no further exercise exists, the activity is sent back to its video.
 */
package com.valletix.wangxiao_plugin;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.view.View;

import com.jalrorix.tools.GlideUtil;
import com.jalrorix.wangxiao.ReviewActivity;
import com.jalrorix.wangxiao.bean.ReviewData;
import com.jalrorix.wangxiao.util.WxUtils;

import java.util.List;

public class InteruptReviewFragment extends InteruptFragment {

    /**
     * Must be set before showRightPanel runs, which reads entries 0 and 1 as the two groups'
     * answer lists.
     */
    List<ReviewData.GroupAnswer> group_answers;

    @Keep
    public void setGroupAnswers(List<ReviewData.GroupAnswer> group_answers) {
        this.group_answers = group_answers;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void showRightPanel() {
        // The divider icon is set before any early return, so it shows even when the rest of the
        // panel stays empty.
        interuptVs.setImageResource(R.drawable.wx_interupt_vs_gray);
        ReviewActivity activity = (ReviewActivity) getActivity();
        if (activity == null) {
            return;
        }
        List<ReviewData.GroupInfo> group_info = activity.getReviewData().group_info;
        // The panel sets two groups side by side, so fewer than two leave it empty.
        //noinspection ConstantConditions
        if (group_info == null || group_info.size() < 2) {
            return;
        }
        ReviewData.GroupInfo g1 = group_info.get(0);
        ReviewData.GroupInfo g2 = group_info.get(1);
        List<ReviewData.UserAnswer> g1_user_answer;
        List<ReviewData.UserAnswer> g2_user_answer;
        // match the answer lists to the groups by group id
        if (g1.id == group_answers.get(0).group_id) {
            g1_user_answer = group_answers.get(0).user_answer;
            g2_user_answer = group_answers.get(1).user_answer;
        } else {
            g1_user_answer = group_answers.get(1).user_answer;
            g2_user_answer = group_answers.get(0).user_answer;
        }
        // One default drawable serves as both placeholder and error image for every load below.
        Drawable def = getContext().getResources().getDrawable(R.drawable.wx_default_icon);
        GlideUtil.loadImage(activity, g1.img, def, def, false, 1, interuptGroup1Head);
        interuptGroup1Title.setText(g1.name);

        GlideUtil.loadImage(activity, g2.img, def, def, false, 1, interuptGroup2Head);
        interuptGroup2Title.setText(g2.name);
        // Avatars and titles are already shown at this point; only the member slots and counts
        // stay blank.
        if (g1.user_id_list == null || g2.user_id_list == null) {
            return;
        }
        // Any correct_status above zero counts here, so a partial score such as 0.5 adds to the
        // count while its slot shows the half-wrong mark.
        int correctGroup1 = 0;
        List<ReviewData.UserInfo> allUsers = activity.getReviewData().users;
        if (allUsers != null) {
            int index = 0;
            for (int user_id : g1.user_id_list) {
                ReviewData.UserInfo userInfo = getUserInfo(allUsers, user_id);
                if (userInfo != null) {
                    // The index is copied into a final, so the asynchronous callback fills the
                    // slot belonging to this member even though index keeps advancing.
                    final int index1 = index;
                    GlideUtil.loadDrawable(activity, userInfo.head_img, def,
                            def, false, 1, new GlideUtil.Callback() {
                                @Override
                                public void onResourceReady(Drawable drawable) {
                                    interuptGroup1.showImageAtIndex(index1, drawable);
                                }
                            });
                }
                ReviewData.UserAnswer userAnswer = getUserAnswer(g1_user_answer, user_id);
                if (userAnswer != null && userAnswer.correct_status > 0f) {
                    correctGroup1++;
                }
                // index advances for every member, even one with no profile, so slots stay aligned
                // with positions in user_id_list; a missing answer passes 0.
                interuptGroup1.showCornerViewAtIndex(index++, getCorrectImage(userAnswer));
            }
        }
        // The total is the full member count, e.g. 3 correct of 5 gives 3/5; if allUsers is null
        // this reads 0/n.
        interuptGroup1Number.setText(WxUtils.format("正确：%d/%d人", correctGroup1, g1.user_id_list.length));
        // Same pass as group 1, for the second group and its answer list.
        int correctGroup2 = 0;
        if (allUsers != null) {
            int index = 0;
            for (int user_id : g2.user_id_list) {
                ReviewData.UserInfo userInfo = getUserInfo(allUsers, user_id);
                if (userInfo != null) {
                    final int index1 = index;
                    GlideUtil.loadDrawable(activity, userInfo.head_img, def,
                            def, false, 1, new GlideUtil.Callback() {
                                @Override
                                public void onResourceReady(Drawable drawable) {
                                    interuptGroup2.showImageAtIndex(index1, drawable);
                                }
                            });
                }
                ReviewData.UserAnswer userAnswer = getUserAnswer(g2_user_answer, user_id);
                if (userAnswer != null && userAnswer.correct_status > 0f) {
                    correctGroup2++;
                }
                interuptGroup2.showCornerViewAtIndex(index++, getCorrectImage(userAnswer));
            }
        }
        interuptGroup2Number.setText(WxUtils.format("正确：%d/%d人", correctGroup2, g2.user_id_list.length));
    }

    /**
     * Linear search that returns the first profile with a matching id, or null.
     */
    private ReviewData.UserInfo getUserInfo(List<ReviewData.UserInfo> allUsers, int user_id) {
        for (ReviewData.UserInfo info : allUsers) {
            if (info.user_id == user_id) {
                return info;
            }
        }
        return null;
    }

    private ReviewData.UserAnswer getUserAnswer(List<ReviewData.UserAnswer> answers, int user_id) {
        for (ReviewData.UserAnswer answer : answers) {
            if (answer.user_id == user_id) {
                return answer;
            }
        }
        return null;
    }

    /**
     * Maps a score to a mark: null gives 0 (no image), 1 or more gives right, 0 or less gives
     * wrong, and anything between, e.g. 0.5, gives half-wrong.
     */
    private int getCorrectImage(ReviewData.UserAnswer userAnswer) {
        if (userAnswer == null) {
            return 0;
        }
        if (userAnswer.correct_status >= 1) {
            return R.drawable.wx_interupt_right;
        } else if (userAnswer.correct_status <= 0) {
            return R.drawable.wx_interupt_wrong;
        } else {
            return R.drawable.wx_interupt_half_wrong;
        }
    }

    @Override
    protected void noNextExercise() {
        ReviewActivity activity = (ReviewActivity) getActivity();
        if (activity != null) {
            activity.backToVideo();
        }
    }
}
