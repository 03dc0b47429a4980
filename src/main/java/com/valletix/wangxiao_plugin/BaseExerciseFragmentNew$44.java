/*
 * Click listener for a sort-choice item that passes the clicked view and the content bean captured
 * at creation to the fragment's clickSortChoice.
 */
package com.valletix.wangxiao_plugin;

import android.view.View;

import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.view.CheckedImageView;

class BaseExerciseFragmentNew$44
  implements View.OnClickListener
{
  final BaseExerciseFragmentNew this$0;
  final Exercise.ContentBean val$contentBean;

  BaseExerciseFragmentNew$44(BaseExerciseFragmentNew this$0, Exercise.ContentBean contentBean)
  {
    this.this$0 = this$0;
    this.val$contentBean = contentBean;
  }
  
  @Override
  public void onClick(View v)
  {
    // The cast throws ClassCastException if this listener is set on a view that is not a
    // CheckedImageView.
    this.this$0.clickSortChoice((CheckedImageView)v, this.val$contentBean);
  }
}
