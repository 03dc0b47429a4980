/*
 * Delete key for the math input: plays the key sound and calls delete on the same _access$2700
 * input that the digit and point keys fill.
 */
package com.valletix.wangxiao_plugin;

import android.view.View;

class BaseExerciseFragmentNew$53
  implements View.OnClickListener
{
  final BaseExerciseFragmentNew this$0;

  BaseExerciseFragmentNew$53(BaseExerciseFragmentNew this$0)
  {
    this.this$0 = this$0;
  }
  
  @Override
  public void onClick(View v)
  {
    BaseExerciseFragmentNew._access$2800(this.this$0).playSound("键盘按键.ogg");
    BaseExerciseFragmentNew._access$2700(this.this$0).delete();
  }
}
