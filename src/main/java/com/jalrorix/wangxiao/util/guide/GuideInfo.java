package com.jalrorix.wangxiao.util.guide;

/**
 * A coach mark: its text, shown once per install.
 */
public class GuideInfo {
    public static final GuideInfo ANSWER_RIGHT = new GuideInfo("guide_answer_right", "答对的同学会在这里显示哦");
    public static final GuideInfo PLAY_AUDIO_AGAIN = new GuideInfo("guide_play_audio_again", "点这里可以再听一遍");

    /**
     * The preference flag recording that this mark was shown. Each instance needs its own key.
     */
    final String key;
    final String text;

    private GuideInfo(String key, String text) {
        this.key = key;
        this.text = text;
    }
}
