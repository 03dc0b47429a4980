/*
 * Timer callback that ignores ticks and, once the RxTimerUtil countdown finishes, shows the
 * play-audio-again guide anchored on the captured reference image view.
 */
package com.valletix.wangxiao_plugin;

import android.widget.ImageView;

import com.jalrorix.wangxiao.util.RxTimerUtil;
import com.jalrorix.wangxiao.util.guide.GuideHelper;
import com.jalrorix.wangxiao.util.guide.GuideInfo;

class BaseExerciseFragmentNew$42
  implements RxTimerUtil.IRxNext
{
  final BaseExerciseFragmentNew this$0;
  final ImageView val$referenceView;

  BaseExerciseFragmentNew$42(BaseExerciseFragmentNew this$0, ImageView referenceView)
  {
    this.this$0 = this$0;
    this.val$referenceView = referenceView;
  }
  
  public void onTick(Long aLong) {}
  
  public void onFinish()
  {
    // Any exception while showing the guide is printed and swallowed, so the timer callback itself
    // does not throw.
    try
    {
      GuideHelper.showSpecialWxGuide(this.this$0.getActivity(), this.val$referenceView, GuideInfo.PLAY_AUDIO_AGAIN);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
