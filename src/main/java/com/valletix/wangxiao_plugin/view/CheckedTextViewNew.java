/*
 * A checkable text view that shows either a hint or an answer, with its own colour set. The first
 * bracketed blank in the hint is split out and drawn as an underlined span of spaces or of the
 * answer, highlighted while checked. Without a blank, the text is plain and onDraw adds an
 * optional rounded background and bottom line. Content and colour setters all end in refreshText,
 * which shows the hint when the answer is empty and the answer otherwise.
 */
package com.valletix.wangxiao_plugin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.Checkable;

import com.jalrorix.util.Spanny;
import com.jalrorix.util.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckedTextViewNew extends AppCompatTextView implements Checkable {
    /**
     * Finds the first "[...]" whose inside has no brackets or backslashes. The brackets and their
     * contents are replaced by the blank.
     */
    private static Pattern pattern = Pattern.compile("\\[([^\\[\\\\\\]]*)\\]");
    private static final int LINE_COLOR = 0xff842900;
    /**
     * This background fills the checked blank's span and the rounded rectangle drawn in onDraw.
     */
    private static final int BG_COLOR = 0xffffffff;
    /**
     * The filler for an empty blank. showSpanny compares against this exact string, so an answer
     * equal to it is treated as empty too.
     */
    private static final String SPACE = "            ";
    private static final String UNDERLINE = "_______";
    private static final int HINT_COLOR = 0xff842900;
    private static final int TEXT_COLOR = 0xff842900;

    /**
     * Set by setHintText. It decides whether text goes through spans or through plain setText plus
     * the onDraw decorations.
     */
    private boolean hasSpace;
    private boolean isChecked;
    private boolean drawLine;
    private boolean drawBg;
    private String hintText;
    /**
     * The hint pieces on either side of the blank, reset to empty on every setHintText call.
     */
    private String hintText1;
    private String hintText2;
    private String text;
    private int hintColor = HINT_COLOR;
    private int textColor = TEXT_COLOR;

    private float lineHeight;
    private Paint paint;

    private int bgRadius;
    private RectF bgRect;

    /**
     * Changes only how an empty blank looks, and takes effect at the next refreshText, since this
     * setter does not redraw.
     */
    private boolean isOldDevice;


    public CheckedTextViewNew(Context context) {
        super(context);
        init(context);
    }

    public CheckedTextViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CheckedTextViewNew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        lineHeight = Utils.dp2px(context, 0.8f);
        bgRadius = Utils.dp2px(context, 8f);
        bgRect = new RectF();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
    }

    public void setDraw(boolean drawLine, boolean drawBg) {
        this.drawLine = drawLine;
        this.drawBg = drawBg;
        invalidate();
    }

    public void setTextColors(int hintColor, int textColor) {
        this.hintColor = hintColor;
        this.textColor = textColor;
        refreshText();
    }
    public void setOldDevice(boolean oldDevice) {
        isOldDevice = oldDevice;
    }

    /**
     * 空格表示为 “[...]”, 可以是“_______”, 下划线表示。
     */
    public void setHintText(String hintText) {
        // Passing null would throw inside pattern.matcher. For example, "Say [ ] now" splits into
        // "Say " and " now".
        this.hintText = hintText;
        hintText1 = "";
        hintText2 = "";
        Matcher matcher = pattern.matcher(hintText);
        if (matcher.find()) {
            hasSpace = true;
            int start = matcher.start();
            int end = matcher.end();
            hintText1 = hintText.substring(0, start);
            // When the blank closes the hint, hintText2 stays the empty string.
            if (end < hintText.length()) {
                hintText2 = hintText.substring(end);
            }
        } else {
            hasSpace = false;
        }
        refreshText();
    }

    public void setDisplayText(String text) {
        this.text = text;
        refreshText();
    }

    private void refreshText() {
        // Null and "" both fall back to the hint.
        if (TextUtils.isEmpty(text)) {
            showHint();
        } else {
            showText();
        }
    }

    private void showHint() {
        if (hasSpace) {
            showSpanny(SPACE);
        } else {
            // Plain text takes one whole-view colour. The spans in showSpanny carry their own
            // colours instead.
            setTextColor(hintColor);
            setText(hintText);
        }
    }

    private void showText() {
        if (hasSpace) {
            showSpanny(text);
        } else {
            setTextColor(textColor);
            setText(text);
        }
    }

    private void showSpanny(String spaceText) {
        Spanny spanny = new Spanny();
        spanny.append(hintText1, new ForegroundColorSpan(hintColor));
        if (isChecked()) {
            // Underscores replace only the space filler on old devices. A real answer is always
            // shown with an underline span.
            if(isOldDevice && SPACE.equals(spaceText)){
                //旧设备上用下划线字符代替空格
                spanny.append(UNDERLINE,
                        new ForegroundColorSpan(textColor),
                        new BackgroundColorSpan(BG_COLOR));
            }else {
                spanny.append(spaceText,
                        new ForegroundColorSpan(textColor),
                        new UnderlineSpan(),
                        new BackgroundColorSpan(BG_COLOR));
            }
        } else {
            if(isOldDevice && SPACE.equals(spaceText)){
                //旧设备上用下划线字符代替空格
                spanny.append(UNDERLINE,
                        new ForegroundColorSpan(textColor));
            }else {
                spanny.append(spaceText,
                        new ForegroundColorSpan(textColor),
                        new UnderlineSpan());
            }
        }
        spanny.append(hintText2, new ForegroundColorSpan(hintColor));
        setText(spanny);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A 2px margin on each side, with the bottom raised by the line thickness so the line
        // stays visible below the background.
        bgRect.set(2, 2, w - 2, h - lineHeight - 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn before super so the text sits on top. Blank hints get their highlight and
        // underline from spans, so they skip this.
        if (!hasSpace) {
            if (drawBg && isChecked()) {
                paint.setColor(BG_COLOR);
                canvas.drawRoundRect(bgRect, bgRadius, bgRadius, paint);
            }
            if (drawLine) {
                paint.setColor(LINE_COLOR);
                paint.setStrokeWidth(lineHeight);
                canvas.drawLine(0, getHeight() - lineHeight, getWidth(), getHeight() - lineHeight, paint);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    public void setChecked(boolean checked) {
        isChecked = checked;
        // Spans bake in the check state, so blank hints must be rebuilt. Plain hints only need the
        // redraw.
        if (hasSpace) {
            refreshText();
        }
        invalidate();
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void toggle() {
        // Goes through setChecked so the span rebuild and redraw happen as they do for a direct
        // call.
        setChecked(!isChecked);
    }
}
