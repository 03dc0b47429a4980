package com.jalrorix.wangxiao;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalrorix.tools.WebViewUtil;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.VerifyExercise;
import com.valletix.wangxiao_plugin.ExerciseVerifyFragment;
import com.valletix.wangxiao_plugin.ExerciseVerifyFragmentNew;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Before a class, the teacher checks the exercises of its interrupts ("verify" in the class
 * data): the plug-in's verify screen walks them, and each one can be passed or not.
 */
public class VerifyExerciseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VerifyExercise verifyExercise = server.get("verify", VerifyExercise.class);
        // the screen numbers the exercises across all interrupts
        List<Exercise> allExercises = new ArrayList<>();
        // Interrupts are joined in list order, so an exercise's place in this list is its number
        // across the whole class.
        for (VerifyExercise.Interrupt interrupt : verifyExercise.interrupts) {
            allExercises.addAll(interrupt.exercises);
        }
        // Both plug-in screens get the same data; only the screen class differs.
        if (useOldVersion) {
            ExerciseVerifyFragment fragment = new ExerciseVerifyFragment();
            fragment.initData(verifyExercise, allExercises);
            showFragment(fragment);
        } else {
            ExerciseVerifyFragmentNew fragment = new ExerciseVerifyFragmentNew();
            fragment.initData(verifyExercise, allExercises);
            showFragment(fragment);
        }
    }

    /** Shows the analysis of the exercise on the screen. */
    public void showExerciseAnalyse() {
        Exercise exercise = getCurrentExercise();
        // No current exercise and an analysis with nothing in it end in the same "no analysis"
        // dialog.
        Exercise.Analyse analyse = exercise == null ? null : exercise.analyse;
        if (analyse == null) {
            showDialog("解析", "本题暂无解析内容", "确定", null);
        } else if (!TextUtils.isEmpty(analyse.rich_text_url)) {
            WebViewUtil.openView(analyse.rich_text_url);
        } else if (!TextUtils.isEmpty(analyse.audio_url)) {
            getExoUtil().play(Uri.parse(analyse.audio_url));
        } else if (!TextUtils.isEmpty(analyse.video_url)) {
            onVideoPlay(analyse.video_url, "");
        } else if (!TextUtils.isEmpty(analyse.simple_text)) {
            showContentLeftDialog("解析", analyse.simple_text, "确定", null);
        } else {
            showDialog("解析", "本题暂无解析内容", "确定", null);
        }
    }

    /** Sends the teacher's check of the exercise on the screen (its pass or fail value) and moves on. */
    public void checkExercise(String check) {
        // Posted before the screen is told to go on, so the check belongs to the exercise still
        // showing.
        server.postCheck(check);
        callShown("next");
    }

    /** The screen keeps its current exercise to itself; it is asked by name, as for its other methods. */
    private Exercise getCurrentExercise() {
        // getDeclaredMethod sees only methods declared on that exact class, private ones included,
        // so the search climbs the superclasses and the first declaration found wins.
        for (Class<?> type = shown.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod("getCurrentExercise");
                method.setAccessible(true);
                return (Exercise) method.invoke(shown);
            } catch (NoSuchMethodException e) {
                // declared further up
            } catch (ReflectiveOperationException e) {
                // Any other reflective failure, such as the method itself throwing, is rethrown
                // unchecked with its cause.
                throw new IllegalStateException("getCurrentExercise", e);
            }
        }
        // No class in the chain declares it, which counts as no current exercise.
        return null;
    }
}
