/*
 * Decimal-point key for the math input: plays the key sound and enters '.' into the _access$2700
 * input shared with the digit and delete keys.
 */
package com.valletix.wangxiao_plugin;

import android.view.View;

class BaseExerciseFragmentNew$52
  implements View.OnClickListener
{
  final BaseExerciseFragmentNew this$0;

  BaseExerciseFragmentNew$52(BaseExerciseFragmentNew this$0)
  {
    this.this$0 = this$0;
  }
  
  @Override
  public void onClick(View v)
  {
    BaseExerciseFragmentNew._access$2600(this.this$0).playSound("键盘按键.ogg");
    BaseExerciseFragmentNew._access$2700(this.this$0).input('.');
  }
}
