/*
 * Drives a timed, interrupt-by-interrupt check of exercises on top of InteruptFragmentNew.
 * initData selects the starting interrupt and sums the exercise counts of earlier interrupts, so
 * the label shows a running number over the whole set. The button handlers share one click
 * timestamp for debouncing and send pass or fail values to VerifyExerciseActivity. When the
 * noPrevExercise or noNextExercise hook runs, the timer is stopped and a summary dialog is shown.
 * On confirm, the fragment moves to the adjacent interrupt, or finishes the activity when there is
 * none.
 */
package com.valletix.wangxiao_plugin;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.jalrorix.wangxiao.VerifyExerciseActivity;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.VerifyExercise;
import com.jalrorix.wangxiao.util.WxUtils;

import java.util.List;

public class ExerciseVerifyFragmentNew extends InteruptFragmentNew {
    /**
     * Message code for the timer tick; its presence in the queue tells startTimer that a timer is
     * running.
     */
    private static final int MSG_TIMER = 1;
    private TextView allIndexView;
    private VerifyExercise verifyExercise;
    /**
     * Position in verifyExercise.interrupts of the interrupt on screen; after initData it moves
     * only through prevInterrupt and nextInterrupt.
     */
    private int interrupt_index;
    /**
     * Count of the list given to initData, shown as the total in the label.
     */
    private int totalSize;
    /**
     * Sum of the exercise counts of interrupts before the current one; the label adds the current
     * index to it.
     */
    private int prevSize;
    /**
     * Last accepted click time, shared by all six buttons: after next is tapped, any button tapped
     * within 1000 ms is ignored.
     */
    private long clickTime;
    /**
     * Start of the running timer in milliseconds, read by getTimeSec.
     */
    private long startTime;

    /**
     * Call before showing exercises; an interrupt_index outside interrupts makes get throw.
     * Example: counts 3, 2, 4 and interrupt_index 2 give prevCount 5, and the list becomes the
     * third interrupt's exercises at index 0.
     */
    @Keep
    public void initData(VerifyExercise verifyExercise, List<Exercise> exercises) {
        this.verifyExercise = verifyExercise;
        interrupt_index = verifyExercise.interrupt_index;
        int prevCount = 0;
        // With interrupt_index 0 the loop adds nothing and prevCount is 0.
        if (interrupt_index - 1 >= 0) {
            for (int i = 0; i < interrupt_index; i++) {
                prevCount += verifyExercise.interrupts.get(i).exercises.size();
            }
        }
        setPrevSize(prevCount);
        setTotalSize(exercises.size());
        setExerciseList(verifyExercise.interrupts.get(interrupt_index).exercises);
        setCurrentIndex(0);
    }


    @Keep
    public void next() {
        exerciseCompleted();
    }


    /**
     * A tick updates the timer text and schedules the next tick 1000 ms later, keeping one tick
     * queued until stopTimer; any other message goes to super.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_TIMER) {
            updateTime();
            handler.sendEmptyMessageDelayed(MSG_TIMER, 1000);
            return true;
        }
        return super.handleMessage(msg);
    }

    private void updateTime() {
        setTimerText(WxUtils.makeTimeString(getTimeSec()));
    }

    /**
     * Elapsed whole seconds, truncated: 1999 ms gives 1.
     */
    private int getTimeSec() {
        long now = System.currentTimeMillis();
        return (int) ((now - startTime) / 1000);
    }

    /**
     * Hosting this fragment in another activity type would throw ClassCastException here.
     */
    private VerifyExerciseActivity getVerifyExerciseActivity() {
        return (VerifyExerciseActivity) getActivity();
    }

    /**
     * Every click handler below returns early if under 1000 ms have passed since clickTime, then
     * stores the current time before acting.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        allIndexView = view.findViewById(R.id.all_index);
        allIndexView.setVisibility(View.VISIBLE);
        view.findViewById(R.id.screenShot).setVisibility(View.GONE);//这个按钮在校验不显示出来
        View prev = view.findViewById(R.id.prev);
        prev.setVisibility(View.VISIBLE);
        View next = view.findViewById(R.id.next);
        next.setVisibility(View.VISIBLE);
        View answer = view.findViewById(R.id.answer);
        answer.setVisibility(View.VISIBLE);
        View analysis = view.findViewById(R.id.analysis);
        analysis.setVisibility(View.VISIBLE);
        View pass = view.findViewById(R.id.pass);
        pass.setVisibility(View.VISIBLE);
        View notPass = view.findViewById(R.id.not_pass);
        notPass.setVisibility(View.VISIBLE);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (System.currentTimeMillis() - clickTime < 1000) {
                    return;
                }
                clickTime = System.currentTimeMillis();
                // Passes -1 when on the first exercise; what happens then is up to nextExercise.
                nextExercise(getCurrentIndex() - 1);
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (System.currentTimeMillis() - clickTime < 1000) {
                    return;
                }
                clickTime = System.currentTimeMillis();
                nextExercise(getCurrentIndex() + 1);
            }
        });
        answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (System.currentTimeMillis() - clickTime < 1000) {
                    return;
                }
                clickTime = System.currentTimeMillis();
                showAnswer(getCurrentExercise());
            }
        });
        analysis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (System.currentTimeMillis() - clickTime < 1000) {
                    return;
                }
                clickTime = System.currentTimeMillis();
                getVerifyExerciseActivity().showExerciseAnalyse();
            }
        });
        pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (System.currentTimeMillis() - clickTime < 1000) {
                    return;
                }
                clickTime = System.currentTimeMillis();
                // Without _check data the tap does nothing, though clickTime has already moved, so
                // the next tap still waits a second.
                if (getCurrentExercise()._check == null) {
                    return;
                }
                getVerifyExerciseActivity().checkExercise(getCurrentExercise()._check.pass);
            }
        });
        notPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (System.currentTimeMillis() - clickTime < 1000) {
                    return;
                }
                clickTime = System.currentTimeMillis();
                // Same guard as pass; when present, the fail value of _check is sent to
                // checkExercise.
                if (getCurrentExercise()._check == null) {
                    return;
                }
                getVerifyExerciseActivity().checkExercise(getCurrentExercise()._check.fail);
            }
        });
    }

    /**
     * Example: prevSize 5, current index 1, totalSize 9, interrupt_index 2 give "第7题/共9题（第3个中断）".
     */
    @Override
    protected void updateExerciseIndex() {
        super.updateExerciseIndex();
        allIndexView.setText(WxUtils.format("第%d题/共%d题（第%d个中断）", prevSize + getCurrentIndex() + 1, totalSize, interrupt_index + 1));
    }

    /**
     * Empty override; the base class's version is skipped.
     */
    @Override
    protected void showRightPanel() {
    }

    @Override
    protected void showExercise() {
        super.showExercise();
        // The first exercise shown starts the timer; while it runs, the elapsed time counts from
        // the start of the interrupt.
        startTimer();
    }

    private void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    private void setPrevSize(int prevSize) {
        this.prevSize = prevSize;
    }

    /**
     * Used after switching interrupts; the timer was stopped before the dialog, so startTimer
     * resets startTime and the new interrupt is timed from zero.
     */
    private void show() {
        nextExercise(0);
        startTimer();
    }

    /**
     * The timer stops before the reading, so the dialog reports the time at this moment and no
     * further tick changes the timer text.
     */
    @Override
    protected void noPrevExercise() {
        stopTimer();
        showInterruptResult(getTimeSec(), true);
    }

    @Override
    protected void noNextExercise() {
        stopTimer();
        showInterruptResult(getTimeSec(), false);
    }

    /**
     * duration / 1000 truncates, so 30900 shows 30 seconds. The final prev lets the listener
     * choose prevInterrupt (true) or nextInterrupt (false) on confirm.
     */
    private void showInterruptResult(int timeSec, final boolean prev) {
        VerifyExercise.Interrupt interrupt = verifyExercise.interrupts.get(interrupt_index);
        String title = WxUtils.format("第%d个中断概况", interrupt_index + 1);
        String message = WxUtils.format(
                "PPT页面：%d页\n" +
                        "设定时间：%d秒\n" +
                        "实际用时：%d秒", interrupt.page, interrupt.duration / 1000, timeSec);
        getVerifyExerciseActivity().showDialog(title, message, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prev) {
                    prevInterrupt();
                } else {
                    nextInterrupt();
                }
            }
        });
    }

    /**
     * At the first interrupt it toasts and finishes the activity; otherwise it moves back one,
     * recomputes prevSize as initData does, and shows from exercise 0.
     */
    private void prevInterrupt() {
        if (interrupt_index <= 0) {
            getVerifyExerciseActivity().toast("前面没有了");
            getVerifyExerciseActivity().finish();
            return;
        }
        interrupt_index--;
        setExerciseList(verifyExercise.interrupts.get(interrupt_index).exercises);
        int prevCount = 0;
        if (interrupt_index - 1 >= 0) {
            for (int i = 0; i < interrupt_index; i++) {
                prevCount += verifyExercise.interrupts.get(i).exercises.size();
            }
        }
        setPrevSize(prevCount);
        setCurrentIndex(0);
        show();
    }

    /**
     * The last interrupt is index size - 1, which finishes the activity; with 3 interrupts, index
     * 1 advances to 2 with prevSize set to the first two interrupts' exercise count.
     */
    private void nextInterrupt() {
        if (interrupt_index >= verifyExercise.interrupts.size() - 1) {
            getVerifyExerciseActivity().toast("后面没有了");
            getVerifyExerciseActivity().finish();
            return;
        }
        interrupt_index++;
        setExerciseList(verifyExercise.interrupts.get(interrupt_index).exercises);
        int prevCount = 0;
        if (interrupt_index - 1 >= 0) {
            for (int i = 0; i < interrupt_index; i++) {
                prevCount += verifyExercise.interrupts.get(i).exercises.size();
            }
        }
        setPrevSize(prevCount);
        setCurrentIndex(0);
        show();
    }

    private void startTimer() {
        // sendEmptyMessage delivers the first tick right away. A timer already running goes on
        // from its startTime.
        if (handler.hasMessages(MSG_TIMER)) {
            return;
        }
        startTime = System.currentTimeMillis();
        handler.sendEmptyMessage(MSG_TIMER);
    }

    /**
     * Clearing the queued tick stops the repost loop, so the next startTimer starts counting again
     * from zero.
     */
    private void stopTimer() {
        handler.removeMessages(MSG_TIMER);
    }
}
