/*
 * Click listener for the text-input next action; it ignores the clicked view and passes the result
 * image view captured at creation to clickedTextInputNext.
 */
package com.valletix.wangxiao_plugin;

import android.view.View;
import android.widget.ImageView;

class BaseExerciseFragmentNew$46
  implements View.OnClickListener
{
  final BaseExerciseFragmentNew this$0;
  final ImageView val$resultView;

  BaseExerciseFragmentNew$46(BaseExerciseFragmentNew this$0, ImageView resultView)
  {
    this.this$0 = this$0;
    this.val$resultView = resultView;
  }
  
  @Override
  public void onClick(View v)
  {
    this.this$0.clickedTextInputNext(this.val$resultView);
  }
}
