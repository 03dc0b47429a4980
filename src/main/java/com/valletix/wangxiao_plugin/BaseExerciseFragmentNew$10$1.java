/*
 * Runnable that, only when the fragment uses the old version, sizes the attached text layout by
 * setting its ConstraintLayout dimension ratio from the attached text view's line count and
 * whether the device is a tablet. It stops early when _access$600 yields null for the enclosing
 * fragment.
 */
package com.valletix.wangxiao_plugin;

import android.support.constraint.ConstraintLayout;

import com.jalrorix.wangxiao.util.WxUtils;

class BaseExerciseFragmentNew$10$1
  implements Runnable
{
  final BaseExerciseFragmentNew$10 this$1;

  BaseExerciseFragmentNew$10$1(BaseExerciseFragmentNew$10 this$1)
  {
    this.this$1 = this$1;
  }

  @Override
  public void run()
  {
    if (BaseExerciseFragmentNew._access$600(this.this$1.this$0) == null) {
      return;
    }
    int ratio;
    if (this.this$1.this$0.isUseOldVersion())
    {
      // Any count other than 1 or 2, including 0, takes the first branch (6 on a tablet, 5
      // otherwise), while one or two lines give 9 or 8.
      int lines = this.this$1.val$attachTextView.getLineCount();
      // Short attached text gets a wider aspect ratio
      if ((lines != 1) && (lines != 2))
      {
        if (WxUtils.isTablet(this.this$1.this$0.activity)) {
          ratio = 6;
        } else {
          ratio = 5;
        }
      }
      else if (WxUtils.isTablet(BaseExerciseFragmentNew._access$700(this.this$1.this$0))) {
        ratio = 9;
      } else {
        ratio = 8;
      }
      ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)this.this$1.val$attachTextLayout.getLayoutParams();
      // For ratio 9 the string is "9:1", so width is nine times height; three lines on a phone
      // give "5:1".
      lp.dimensionRatio = WxUtils.format("%d:1", new Object[] { Integer.valueOf(ratio) });
      // Assigning the params back is what makes the layout apply the new ratio.
      this.this$1.val$attachTextLayout.setLayoutParams(lp);
    }
  }
}
