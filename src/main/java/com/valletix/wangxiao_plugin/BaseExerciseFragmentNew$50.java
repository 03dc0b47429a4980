/*
 * Animation listener that calls exerciseCompleted on the fragment when the animation ends; a
 * cancelled animation also reaches onAnimationEnd, so completion still runs.
 */
package com.valletix.wangxiao_plugin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class BaseExerciseFragmentNew$50
  extends AnimatorListenerAdapter
{
  final BaseExerciseFragmentNew this$0;

  BaseExerciseFragmentNew$50(BaseExerciseFragmentNew this$0)
  {
    this.this$0 = this$0;
  }
  
  @Override
  public void onAnimationEnd(Animator animation)
  {
    this.this$0.exerciseCompleted();
  }
}
