/*
 * Next key of the math keyboard: plays the key sound and passes the value from _access$2500 to
 * clickedMathInputNext, ignoring the clicked view.
 */
package com.valletix.wangxiao_plugin;

import android.view.View;

class BaseExerciseFragmentNew$51
  implements View.OnClickListener
{
  final BaseExerciseFragmentNew this$0;

  BaseExerciseFragmentNew$51(BaseExerciseFragmentNew this$0)
  {
    this.this$0 = this$0;
  }
  
  @Override
  public void onClick(View v)
  {
    BaseExerciseFragmentNew._access$2400(this.this$0).playSound("键盘按键.ogg");
    this.this$0.clickedMathInputNext(BaseExerciseFragmentNew._access$2500(this.this$0));
  }
}
