/*
 * One-shot main-thread timer. Observable.timer emits 0 once after the delay, which reaches onTick,
 * and then completes, which calls onFinish; errors are only printed. The single disposable lets
 * cancel and each new timer call drop a pending timer so that its callbacks never run.
 */
package com.jalrorix.wangxiao.util;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

/**
 * One-shot timer whose callbacks run on the main thread.
 */
public class RxTimerUtil {
    private Disposable disposable;

    public interface IRxNext {
        void onTick(Long number);

        void onFinish();
    }

    /** After milliseconds: onTick(0) then onFinish(). A new call replaces a pending one. */
    public void timer(long milliseconds, final IRxNext next) {
        // Cancelling before subscribing keeps at most one pending timer per instance.
        cancel();
        disposable = Observable.timer(milliseconds, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long number) {
                        next.onTick(number);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }, new Action() {
                    @Override
                    public void run() {
                        next.onFinish();
                    }
                });
    }

    public void cancel() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // Cleared even when already disposed, so a finished timer is forgotten.
        disposable = null;
    }
}
