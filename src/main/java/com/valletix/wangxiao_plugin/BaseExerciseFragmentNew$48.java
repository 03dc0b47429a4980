/*
 * Caps toggle listener: a click plays the key sound, flips the caps view's selected and checked
 * state, and hands the new state with the key views to _access$2200.
 */
package com.valletix.wangxiao_plugin;

import android.view.View;
import android.widget.TextView;

import com.jalrorix.wangxiao.view.CheckedImageView;

class BaseExerciseFragmentNew$48
  implements View.OnClickListener
{
  final BaseExerciseFragmentNew this$0;
  final CheckedImageView val$capsView;
  final TextView[] val$keyView;

  BaseExerciseFragmentNew$48(BaseExerciseFragmentNew this$0, CheckedImageView capsView, TextView[] keyView)
  {
    this.this$0 = this$0;
    this.val$capsView = capsView;
    this.val$keyView = keyView;
  }
  
  @Override
  public void onClick(View v)
  {
    this.this$0.activity.playSound("键盘按键.ogg");
    // Selected is set from the checked value before it flips, so both end equal: unchecked becomes
    // selected and checked.
    this.val$capsView.setSelected(!this.val$capsView.isChecked());
    this.val$capsView.setChecked(!this.val$capsView.isChecked());
    // Runs after the flip, so it receives the new checked state.
    BaseExerciseFragmentNew._access$2200(this.this$0, this.val$capsView.isChecked(), this.val$keyView);
  }
}
