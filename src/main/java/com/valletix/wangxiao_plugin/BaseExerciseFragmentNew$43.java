/*
 * Click listener that ignores the clicked view and forwards every click to _access$1400 on the
 * enclosing fragment.
 */
package com.valletix.wangxiao_plugin;

import android.view.View;

class BaseExerciseFragmentNew$43
  implements View.OnClickListener
{
  final BaseExerciseFragmentNew this$0;

  BaseExerciseFragmentNew$43(BaseExerciseFragmentNew this$0)
  {
    this.this$0 = this$0;
  }
  
  @Override
  public void onClick(View v)
  {
    BaseExerciseFragmentNew._access$1400(this.this$0);
  }
}
