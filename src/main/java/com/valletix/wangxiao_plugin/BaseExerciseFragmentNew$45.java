/*
 * Click listener that hands the clicked view and the exercise captured at creation to
 * clickImageSortView, so each listener stays bound to one exercise.
 */
package com.valletix.wangxiao_plugin;

import android.view.View;

import com.jalrorix.wangxiao.bean.Exercise;

class BaseExerciseFragmentNew$45
  implements View.OnClickListener
{
  final BaseExerciseFragmentNew this$0;
  final Exercise val$exercise;

  BaseExerciseFragmentNew$45(BaseExerciseFragmentNew this$0, Exercise exercise)
  {
    this.this$0 = this$0;
    this.val$exercise = exercise;
  }
  
  @Override
  public void onClick(View v)
  {
    this.this$0.clickImageSortView(v, this.val$exercise);
  }
}
