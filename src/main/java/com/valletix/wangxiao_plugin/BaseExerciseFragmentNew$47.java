/*
 * Listener for one key of an on-screen letter keyboard: each click plays the key sound, then
 * enters the character at this key's index into the input from _access$1800. The caps view's
 * checked state picks one array of a pair, and isUseOldVersion picks the pair.
 */
package com.valletix.wangxiao_plugin;

import android.view.View;

import com.jalrorix.wangxiao.view.CheckedImageView;

class BaseExerciseFragmentNew$47
  implements View.OnClickListener
{
  final BaseExerciseFragmentNew this$0;
  final CheckedImageView val$capsView;
  /**
   * Must be a valid index into whichever array is chosen, or the click throws
   * ArrayIndexOutOfBoundsException.
   */
  final int val$index;

  BaseExerciseFragmentNew$47(BaseExerciseFragmentNew this$0, CheckedImageView capsView, int index)
  {
    this.this$0 = this$0;
    this.val$capsView = capsView;
    this.val$index = index;
  }
  
  @Override
  public void onClick(View v)
  {
    BaseExerciseFragmentNew._access$1500(this.this$0).playSound("键盘按键.ogg");
    if (this.this$0.isUseOldVersion()) {
      // With caps checked, index 3 enters _access$1600()[3]; unchecked it enters
      // _access$1700()[3].
      BaseExerciseFragmentNew._access$1800(this.this$0).input(this.val$capsView.isChecked() ? BaseExerciseFragmentNew._access$1600()[this.val$index] : BaseExerciseFragmentNew._access$1700()[this.val$index]);
    } else {
      BaseExerciseFragmentNew._access$1800(this.this$0).input(this.val$capsView.isChecked() ? BaseExerciseFragmentNew._access$1900()[this.val$index] : BaseExerciseFragmentNew._access$2000()[this.val$index]);
    }
  }
}
