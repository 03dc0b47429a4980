package com.jalrorix.commonlib.model;

/**
 * The speech engine's evaluation of one recording. result_type "exception" means it failed.
 */
public class EvalResult {
    /**
     * Stays null until the engine fills it; toString then prints it as "null".
     */
    public String result_type;
    public float score;
    /** the recording file */
    public String audio_path;

    @Override
    public String toString() {
        return "EvalResult{result_type=" + result_type + ", score=" + score + ", audio_path=" + audio_path + "}";
    }
}
