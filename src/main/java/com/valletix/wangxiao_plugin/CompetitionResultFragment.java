/*
 * Shows the end-of-race screen and fills it from the result passed to onGetRaceResult, which does
 * nothing until onViewCreated has looked up the views. A positive own score shows the pass group,
 * a spring-scaled badge, a rotating flash and confetti. Other winners are paged ten at a time
 * through AvatarPagerAdapter, each page holding an AvatarRecyclerViewAdapter grid, with confetti
 * after a two-second delay. If there is no winner, the fail group is shown. The pager adapter sets
 * mSkipAnim and the grid adapter reads it to decide whether avatars spring in; onRaceTimeTick
 * keeps the countdown label current.
 */
package com.valletix.wangxiao_plugin;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.animation.DynamicAnimation;
import android.support.animation.SpringAnimation;
import android.support.animation.SpringForce;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.github.jinatonic.confetti.ConfettiManager;
import com.github.jinatonic.confetti.ConfettiSource;
import com.github.jinatonic.confetti.ConfettoGenerator;
import com.github.jinatonic.confetti.confetto.BitmapConfetto;
import com.github.jinatonic.confetti.confetto.Confetto;
import com.valletix.wangxiao_base.LabelView;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.wangxiao.WangXiaoActivity;
import com.jalrorix.wangxiao.bean.Races;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.util.RxTimerUtil;
import com.jalrorix.wangxiao.util.WxUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CompetitionResultFragment extends PluginFragment {
    private ConstraintLayout mClRoot;
    private Group mGroupPass;
    private Group mGroupFail;
    private Group mGroupOnlooker;
    private LabelView mTvCount;
    private LabelView mTvMeScore;
    private LabelView mTvOtherScore;
    private Bitmap mShareBitmap;
    private ViewPager mViewPager;
    private LabelView mTvCountDown;
    private ImageView mIvPrevious;
    private ImageView mIvNext;
    private ImageView mIvShare;
    private ImageView mIvFlash;
    private ImageView mIvResult;
    /**
     * Holds the two-second confetti timer started in the other-winners branch; it stays null in
     * the other branches, so onDestroy null-checks it before cancelling.
     */
    private RxTimerUtil mDelay;
    /**
     * Shared between the two inner adapters: set by AvatarPagerAdapter.instantiateItem and read by
     * AvatarRecyclerViewAdapter.onBindViewHolder; nothing resets it to false.
     */
    private boolean mSkipAnim;
    private boolean mIsShareNow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater comes from chooseLayoutInflater in the parent class rather than from the
        // caller, so the layout resources resolve through that inflater.
        inflater = chooseLayoutInflater(inflater);
        return inflater.inflate(R.layout.fragment_competition_result, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // TV-style (isOtt) hosts get a flat colour background, others a drawable; the same flag
        // later hides the share button and skips confetti.
        if (activity.isOtt) {
            view.setBackgroundColor(0xff66bb6a);
        } else {
            view.setBackgroundResource(R.drawable.wx_interupt_bg);
        }
        mViewPager = view.findViewById(R.id.vp);
        mTvCountDown = view.findViewById(R.id.tv_count_down);
        if (activity instanceof WangXiaoActivity) {
            // Seeds the countdown once from the host activity, so the label is not blank before
            // the first onRaceTimeTick arrives; other host types keep the layout's text until
            // then.
            mTvCountDown.setText(WxUtils.makeTimeString(((WangXiaoActivity) activity).getRaceCountdown()));
        }
        mClRoot = view.findViewById(R.id.cl_root);
        mClRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // consume clicks so they don't reach the views below
            }
        });
        mIvResult = view.findViewById(R.id.iv_win);
        mIvFlash = view.findViewById(R.id.iv_win_bg);
        mGroupOnlooker = view.findViewById(R.id.group_onlooker);
        mGroupPass = view.findViewById(R.id.group_pass);
        mGroupFail = view.findViewById(R.id.group_all_fail);
        mIvPrevious = (ImageView) view.findViewById(R.id.iv_previous);
        mIvShare = view.findViewById(R.id.iv_share);
        mIvPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one page back; ViewPager clamps the index, so a tap on page 0 stays on
                // page 0.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
            }
        });
        mIvNext = (ImageView) view.findViewById(R.id.iv_next);
        mIvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one page forward; onPageSelected then updates which arrows are visible.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }
        });
        mTvMeScore = view.findViewById(R.id.tv_me_score);
        mTvOtherScore = view.findViewById(R.id.tv_other_score);
        mTvCount = view.findViewById(R.id.tv_count);
    }

    /**
     * Picks exactly one of three branches: own reward score above zero, else a non-empty winners
     * list, else no winner. A null result only hides the arrows.
     */
    public void onGetRaceResult(Races.Result result) {
        // mViewPager is assigned in onViewCreated, so a result that arrives before the view exists
        // is dropped rather than hitting null views.
        if (mViewPager == null) {
            return;
        }
        // Both arrows start hidden; only the other-winners branch shows them again, through the
        // size check and the page listener.
        mIvPrevious.setVisibility(View.GONE);
        mIvNext.setVisibility(View.GONE);
        if (result != null) {
            if (result.me.reward.score > 0) {
                //自己胜利
                if (activity instanceof WangXiaoActivity) {
                    activity.playSound("01预习-自己胜利.mp3");
                }
                mGroupPass.setVisibility(View.VISIBLE);
                if (!activity.isOtt) {
                    mIvShare.setVisibility(View.VISIBLE);
                }
                mTvMeScore.setText(String.valueOf(result.me.reward.score));
                showPassAnim();
                // The listener captures this result, so sharing always uses the result that was
                // shown, even if the method is called again later.
                mIvShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity instanceof WangXiaoActivity) {
                            ((WangXiaoActivity) activity).shareRaceImage(result.me);
                        }
                    }
                });
            } else if (result.winners != null && result.winners.size() > 0) {
                //他人胜利
                if (activity instanceof WangXiaoActivity) {
                    activity.playSound("01预习-他人胜利.mp3");
                }
                // The header counts every winner, while the score label shows only the first
                // winner's reward, on the basis that all winners got the same score.
                mTvCount.setText("本场" + result.winners.size() + "位学员闯关成功！每人获得");
                mTvOtherScore.setText(String.valueOf(result.winners.get(0).reward.score));
                //创建适配器
                mViewPager.setAdapter(new AvatarPagerAdapter(result.winners));
                // Keeping one page on either side alive means neighbouring pages are built before
                // they are swiped to. That build is what can set mSkipAnim.
                mViewPager.setOffscreenPageLimit(1);
                mGroupOnlooker.setVisibility(View.VISIBLE);
                // More than ten winners means at least two pages, so the forward arrow is needed
                // from the start. For example, 11 winners give 2 pages.
                if (result.winners.size() > 10) {
                    mIvNext.setVisibility(View.VISIBLE);
                }
                mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        mIvPrevious.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
                        // Hides the forward arrow on the last page. With 23 winners and 3 pages,
                        // position 2 gives 2 + 1 == 3, so it is hidden.
                        mIvNext.setVisibility(position + 1 != mViewPager.getAdapter().getCount() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
                mDelay = new RxTimerUtil();
                // Confetti comes two seconds after the winners appear, apparently so the avatar
                // entrance (500 ms delay plus springs) gets under way first.
                mDelay.timer(2000, new RxTimerUtil.IRxNext() {
                    @Override
                    public void onTick(Long number) {
                    }

                    @Override
                    public void onFinish() {
                        scatterFlowers(mClRoot, mClRoot);
                    }
                });
            } else {
                //无人胜利
                if (activity instanceof WangXiaoActivity) {
                    activity.playSound("01预习-无人胜利.mp3");
                }
                mGroupFail.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStageTimeTick(Schedule.Stage stage, int secondsUtilFinish) {
        super.onStageTimeTick(stage, secondsUtilFinish);
    }

    /**
     * The race and stage arguments are ignored; only the remaining seconds are shown. The null
     * check covers ticks that arrive before onViewCreated.
     */
    public void onRaceTimeTick(Races.Race race, int secondsUtilFinish) {
        if (mTvCountDown != null) {
            mTvCountDown.setText(WxUtils.makeTimeString(secondsUtilFinish));
        }
    }

    /**
     * Splits the winners list into pages of ten, one RecyclerView grid per page, and builds each
     * page view on demand.
     */
    class AvatarPagerAdapter extends PagerAdapter {
        private List<Races.Winner> data;

        public AvatarPagerAdapter(List<Races.Winner> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            // Ceiling of size / 10. With 23 winners, 23 % 10 is 3, so 2 + 1 = 3 pages; with 20 it
            // is exactly 2; with 0 it is 0 pages.
            return data.size() % 10 == 0 ? data.size() / 10 : data.size() / 10 + 1;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as the key object, so identity
            // comparison is enough.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Once a page beyond the second is built, mSkipAnim stays true for the rest of this
            // fragment's life. From then on, avatars on every page, including pages rebuilt later,
            // bind without the spring entrance.
            if (position > 1) {
                mSkipAnim = true;
            }
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_compettion_winner, container, false);
            RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
            int from;
            int to;
            // A full page covers ten items; otherwise this is the last, partial page. With 23
            // winners, page 2 fails 30 <= 23, giving from 20 and to 20 + 3 = 23.
            if ((position + 1) * 10 <= data.size()) {
                from = position * 10;
                to = (position + 1) * 10;
            } else {
                from = position * 10;
                to = position * 10 + data.size() % 10;
            }
            final AvatarRecyclerViewAdapter avatarRecyclerViewAdapter = new AvatarRecyclerViewAdapter();
            recyclerView.setAdapter(avatarRecyclerViewAdapter);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) recyclerView.getLayoutParams();
            // Five or fewer winners always fit on a single page, so to - from equals the winner
            // count. The grid gets one column per winner and is shrunk so a few avatars are not
            // stretched.
            if (data.size() <= 5) {
                recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), to - from));
                if (to - from == 1) {
                    // One winner: width 1 × 2 / 5 = 0.4 of the parent and full height.
                    params.matchConstraintPercentWidth = (to - from) * 1.0f * 2 / 5;
                    params.matchConstraintPercentHeight = 1.0f;
                } else if (to - from == 2) {
                    // Two winners: width 2 × 1.5 / 5 = 0.6 and height 0.75.
                    params.matchConstraintPercentWidth = (to - from) * 1.0f * 1.5f / 5;
                    params.matchConstraintPercentHeight = 0.75f;
                } else if (to - from == 3) {
                    // Three winners: width 3 × 1.2 / 5 = 0.72 and height 0.6.
                    params.matchConstraintPercentWidth = (to - from) * 1.0f * 1.2f / 5;
                    params.matchConstraintPercentHeight = 0.6f;
                } else {
                    // Four or five winners: width 0.8 or 1.0 and height 0.5.
                    params.matchConstraintPercentWidth = (to - from) * 1.0f / 5;
                    params.matchConstraintPercentHeight = 0.5f;
                }
            } else {
                // Six or more winners use five columns, so a full page of ten shows two rows. The
                // layout params from the XML are set back unchanged on this path.
                recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), 5));
            }
            recyclerView.setLayoutParams(params);
            // subList is a view over the winners list, not a copy, and the end index is exclusive,
            // matching the from/to bounds above.
            avatarRecyclerViewAdapter.setData(data.subList(from, to));
            avatarRecyclerViewAdapter.notifyDataSetChanged();
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            View view = (View) object;
            // The page is removed from the container and not reused, so swiping back rebuilds it
            // through instantiateItem, which can set mSkipAnim.
            container.removeView(view);
        }
    }

    /**
     * Binds one page's winners into name and avatar cells and, while mSkipAnim is false, plays a
     * staggered spring-and-fade entrance on each cell.
     */
    class AvatarRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {
        private List<Races.Winner> data;

        /**
         * Callers must call notifyDataSetChanged afterwards, as instantiateItem does, since
         * setting the list alone does not refresh the grid.
         */
        public void setData(List<Races.Winner> data) {
            this.data = data;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_competition_result_user_info, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
            holder.lvName.setText(data.get(position).name);
            GlideUtil.loadImage(getContext(), data.get(position).thumbnail, R.drawable.wx_default_icon, R.drawable.wx_default_icon, false, 1, holder.ivAvatar);
            // The spring entrance only plays while mSkipAnim is false, that is, on the first two
            // pages built.
            if (mSkipAnim) {
                return;
            }
            // All three springs settle at translationY 0 and start moving upward at -2000 px/s,
            // with low stiffness and low bouncy damping, so they overshoot a little.
            final SpringAnimation bottomAnimY = new SpringAnimation(holder.ivBottom, DynamicAnimation.TRANSLATION_Y, 0f);
            bottomAnimY.getSpring().setStiffness(50);
            bottomAnimY.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_LOW_BOUNCY);
            bottomAnimY.setStartVelocity(-2000);
            final SpringAnimation avatarAnimY = new SpringAnimation(holder.ivAvatar, DynamicAnimation.TRANSLATION_Y, 0f);
            avatarAnimY.getSpring().setStiffness(50);
            avatarAnimY.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_LOW_BOUNCY);
            avatarAnimY.setStartVelocity(-2000);
            final SpringAnimation avatarBgAnimY = new SpringAnimation(holder.ivAvatarBg, DynamicAnimation.TRANSLATION_Y, 0f);
            avatarBgAnimY.getSpring().setStiffness(50);
            avatarBgAnimY.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_LOW_BOUNCY);
            avatarBgAnimY.setStartVelocity(-2000);
            // The start state is 300 px below the final spot and fully transparent. It is set
            // right away so the cell is not seen in place during the delay.
            holder.ivBottom.setTranslationY(300);
            holder.ivBottom.setAlpha(0f);
            holder.ivAvatar.setTranslationY(300);
            holder.ivAvatar.setAlpha(0f);
            holder.ivAvatarBg.setTranslationY(300);
            holder.ivAvatarBg.setAlpha(0f);
            // One 600 ms fade from 0 to 1 drives the alpha of all three views together, so they
            // appear in sync even though their springs start at different times.
            final ValueAnimator alphaAnim = ObjectAnimator.ofFloat(0f, 1f);
            alphaAnim.setDuration(600);
            alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    holder.ivBottom.setAlpha((float) valueAnimator.getAnimatedValue());
                    holder.ivAvatar.setAlpha((float) valueAnimator.getAnimatedValue());
                    holder.ivAvatarBg.setAlpha((float) valueAnimator.getAnimatedValue());
                }
            });
            // Timeline from bind: at 500 ms the bottom piece springs up and the fade starts; at
            // 700 ms the avatar and its background spring up. This staggers the base before the
            // avatar.
            holder.ivBottom.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomAnimY.start();
                    alphaAnim.start();
                    holder.ivAvatar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            avatarAnimY.start();
                            avatarBgAnimY.start();
                        }
                    }, 200);
                }
            }, 500);
        }

        @Override
        public int getItemCount() {
            // Returns 0 until setData has been called, so the grid can be attached to the
            // RecyclerView before its data arrives.
            return data == null ? 0 : data.size();
        }
    }

    /**
     * Looks up the four cell views once per holder, so binding does not call findViewById again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        LabelView lvName;
        ImageView ivAvatar;
        ImageView ivBottom;
        ImageView ivAvatarBg;

        public ViewHolder(View itemView) {
            super(itemView);
            lvName = itemView.findViewById(R.id.lv_name);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            ivBottom = itemView.findViewById(R.id.iv_bottom);
            ivAvatarBg = itemView.findViewById(R.id.iv_avatar_bg);
        }
    }

    /**
     * Scales the badge from 0 to 1 on both axes with two independent stiff, high-bouncy springs.
     * When the X spring ends, a flash behind it scales in over 200 ms and then rotates 360° every
     * 10 s, repeating until stopped.
     */
    private void showPassAnim() {
        mIvResult.setVisibility(View.VISIBLE);
        mIvResult.setScaleX(0);
        mIvResult.setScaleY(0);
        SpringAnimation anim1 = new SpringAnimation(mIvResult, SpringAnimation.SCALE_X, 1f);
        anim1.getSpring().setStiffness(1200);
        anim1.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_HIGH_BOUNCY);
        // The end listener fires whether the spring finished or was cancelled, so the flash
        // sequence starts in both cases.
        anim1.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                mIvFlash.setVisibility(View.VISIBLE);
                mIvFlash.setScaleX(0);
                mIvFlash.setScaleY(0);
                mIvFlash.setRotation(0);
                AnimatorSet animatorSet = new AnimatorSet();
                ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(mIvFlash, PropertyValuesHolder.ofFloat(View.SCALE_X, 1f),
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f));
                anim.setDuration(200);
                ObjectAnimator animator1 = ObjectAnimator.ofPropertyValuesHolder(mIvFlash, PropertyValuesHolder.ofFloat(View.ROTATION, 360f));
                animator1.setRepeatCount(ValueAnimator.INFINITE);
                animator1.setRepeatMode(ValueAnimator.RESTART);
                animator1.setInterpolator(new LinearInterpolator());
                animator1.setDuration(10 * 1000);
                // before() makes the endless rotation start only after the 200 ms scale-in has
                // finished.
                animatorSet.play(anim).before(animator1);
                animatorSet.start();
            }
        });
        SpringAnimation anim2 = new SpringAnimation(mIvResult, SpringAnimation.SCALE_Y, 1f);
        anim2.getSpring().setStiffness(1200);
        anim2.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_HIGH_BOUNCY);
        anim1.start();
        anim2.start();
        // Confetti is put off to the next pre-draw pass, once layout has set the widths that
        // scatterFlowers reads. The listener removes itself first, so it fires only once.
        mGroupPass.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mGroupPass.getViewTreeObserver().removeOnPreDrawListener(this);
                scatterFlowers(mClRoot, mClRoot);
                return true;
            }
        });
    }

    /**
     * Emits image confetti falling from just above viewGroup across the horizontal span of view
     * centred in it. It does nothing on old devices, on TV-style hosts, or if viewGroup is null.
     */
    private void scatterFlowers(ViewGroup viewGroup, View view) {
        if (viewGroup == null || activity.isOldDevice() || activity.isOtt) {
            return;
        }
        final List<Bitmap> confettoBitmaps = new ArrayList<>();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 halves memory per pixel compared with ARGB_8888, at the cost of the alpha
        // channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wx_race_fragment_01, options);
        confettoBitmaps.add(bitmap);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wx_race_fragment_02, options);
        confettoBitmaps.add(bitmap);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wx_race_fragment_03, options);
        confettoBitmaps.add(bitmap);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wx_race_fragment_04, options);
        confettoBitmaps.add(bitmap);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wx_race_fragment_05, options);
        confettoBitmaps.add(bitmap);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wx_race_fragment_06, options);
        confettoBitmaps.add(bitmap);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wx_race_fragment_07, options);
        confettoBitmaps.add(bitmap);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wx_race_fragment_08, options);
        confettoBitmaps.add(bitmap);
        int velocityNormal = getResources().getDimensionPixelOffset(R.dimen.default_velocity_normal);
        int velocitySlow = getResources().getDimensionPixelOffset(R.dimen.default_velocity_slow);
        int size = getResources().getDimensionPixelSize(R.dimen.default_confetti_size);
        // The source is a horizontal line at y = -size, so each piece starts fully above the top
        // edge. With viewGroup 1000 px and view 600 px wide, x runs from 200 to 800; both calls
        // pass the same view, so it spans the full width.
        ConfettiSource confettiSource = new ConfettiSource((viewGroup.getWidth() - view.getWidth()) / 2, -size, view.getWidth() + (viewGroup.getWidth() - view.getWidth()) / 2, -size);
        new ConfettiManager(getContext(), new ConfettoGenerator() {
            @Override
            public Confetto generateConfetto(Random random) {
                // Each piece picks one of the eight decoded bitmaps at random; they are shared,
                // not copied per piece.
                return new BitmapConfetto(confettoBitmaps.get(random.nextInt(confettoBitmaps.size())));
            }
        }, confettiSource, viewGroup)
                .setVelocityX(0, velocitySlow)
                .setVelocityY(velocityNormal, velocitySlow)
                .setInitialRotation(180, 180)
                .setRotationalAcceleration(360, 180)
                .setTargetRotationalVelocity(360)
                .setNumInitialCount(0)
                .setEmissionDuration(1500)
                .setEmissionRate(50)
                .animate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDelay != null) {
            mDelay.cancel();
        }
    }
}
