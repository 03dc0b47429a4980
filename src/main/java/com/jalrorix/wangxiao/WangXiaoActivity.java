package com.jalrorix.wangxiao;

/**
 * The live class.
 */
public class WangXiaoActivity extends BaseActivity {

    /** Plays the background music of a stage. */
    public void playStageBgMusic(String stageName) {
    }
}
