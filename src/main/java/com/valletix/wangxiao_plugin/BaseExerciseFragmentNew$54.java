/*
 * Key of the math keyboard: each click plays the key sound and enters the _access$3000 entry at
 * this key's index into the _access$2700 input.
 */
package com.valletix.wangxiao_plugin;

import android.view.View;

class BaseExerciseFragmentNew$54
  implements View.OnClickListener
{
  final BaseExerciseFragmentNew this$0;
  /**
   * Must be within the bounds of the _access$3000 array, or the click throws
   * ArrayIndexOutOfBoundsException.
   */
  final int val$index;

  BaseExerciseFragmentNew$54(BaseExerciseFragmentNew this$0, int index)
  {
    this.this$0 = this$0;
    this.val$index = index;
  }
  
  @Override
  public void onClick(View v)
  {
    BaseExerciseFragmentNew._access$2900(this.this$0).playSound("键盘按键.ogg");
    BaseExerciseFragmentNew._access$2700(this.this$0).input(BaseExerciseFragmentNew._access$3000()[this.val$index]);
  }
}
