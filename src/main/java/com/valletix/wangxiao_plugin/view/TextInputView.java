/*
 * A fill-in-the-blank view. setText splits the text into lines, breaks each line into plain-text
 * elements and blank elements (bracketed segments), and lays each line out in its own FlowLayout
 * stacked vertically inside this layout. Each element owns one InputTextView. The shared elements
 * list and focusIndex tie everything together: input and delete route characters to the focused
 * blank and move focus forward or back as blanks fill or empty, while clean, showResult,
 * checkCorrect and getInputText walk the same list. None of these do anything useful until setText
 * has built the elements.
 */
package com.valletix.wangxiao_plugin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.jalrorix.wangxiao.util.WxUtils;
import com.zhy.view.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 富文本填空题
 */

public class TextInputView extends LinearLayout {
    private static final int FOCUS_COLOR = 0xFFFFFF00;
    private static final int BG_COLOR = 0xFFFFFFFF;
    /**
     * Static, so setTextColor changes it for every instance; views built or redrawn afterwards,
     * including underlines, use the new color.
     */
    private static int TEXT_COLOR = 0xFFE94900;
    /**
     * Matches a bracketed segment whose content has no '[', ']' or backslash; group 1 is the
     * content. For "a [b] c" group 1 is "b", and "[]" matches with an empty group.
     */
    private static Pattern pattern = Pattern.compile("\\[([^\\[\\\\\\]]*)\\]");
    /**
     * Matches only lowercase tags without attributes, such as "<b>"; "<B>" or "<font color=x>" do
     * not match.
     */
    private static Pattern html_pattern_pre = Pattern.compile("<[a-z]+>");
    private static Pattern html_pattern_suf = Pattern.compile("</[a-z]+>");
    private float density;
    private boolean isTablet;
    private String text;
    private List<Element> elements = new ArrayList<>();
    /**
     * -1 means no blank is focused. Otherwise it is an element index, and every path that sets it
     * picks a non-normal element.
     */
    private int focusIndex = -1;
    private boolean newVersion;
    private boolean isOtt;

    public TextInputView(Context context) {
        super(context);
        init(context);
    }

    public TextInputView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TextInputView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        isTablet = WxUtils.isTablet(context);
        setOrientation(VERTICAL);
    }

    public void setTextColor(int textColor) {
        TEXT_COLOR = textColor;
        for (Element element : elements) {
            element.textView.setTextColor(textColor);
        }
        invalidate();
    }

    public void setOtt(boolean ott) {
        this.isOtt = ott;
    }

    public void setWxNewVersion(boolean newVersion) {
        this.newVersion = newVersion;
    }

    /**
     * 输入字符
     *
     * @param c 字符
     */
    public void input(char c) {
        // Without a focused blank there is nowhere to put the character, so it is dropped.
        if (focusIndex == -1) {
            return;
        }
        Element element = elements.get(focusIndex);
        // When the focused blank is full, the character goes to the next blank that has room. For
        // example, a filled single-character blank followed by an empty word blank: typing 'y'
        // moves focus to the word blank and appends 'y' there.
        if (element.canInput()) {
            element.appendChar(c);
            // Auto-advance once the blank reaches its limit, so the next keystroke lands in the
            // following blank.
            if (!element.canInput()) {
                focusNextElement();
            }
        } else {
            int focus = focusNextElement();
            if (focus >= 0) {
                elements.get(focus).appendChar(c);
            }
        }
    }

    /**
     * 删除字符
     */
    public void delete() {
        if (focusIndex == -1) {
            return;
        }
        Element element = elements.get(focusIndex);
        // An empty blank makes delete step back to the previous blank, whether or not it has
        // input, and remove that blank's last character if there is one.
        if (element.hasInput()) {
            element.deleteChar();
        } else {
            int focus = focusPrevElement();
            if (focus >= 0) {
                Element focusElement = elements.get(focus);
                if (focusElement.hasInput()) {
                    focusElement.deleteChar();
                }
            }
        }
    }

    /**
     * 清空所有输入字符
     */
    public void clean() {
        for (Element element : elements) {
            // Plain text elements keep their content; only blanks lose their input.
            if (element.type != Element.TYPE_NORMAL) {
                element.input = null;
                element.updateText();
            }
        }
        // Focuses the first blank, as parseText does; without blanks nothing is focused.
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).type != Element.TYPE_NORMAL) {
                setFocusElement(i);
                break;
            }
        }
    }

    /**
     * 显示标准答案
     */
    public void showResult() {
        for (Element element : elements) {
            if (element.type != Element.TYPE_NORMAL) {
                // texts[0] is the standard answer; for a blank written as "[a | b]" that is "a".
                element.input = element.texts[0];
                element.updateText();
            }
        }
    }

    /**
     * 显示用户答案
     */
    public void showUserResult(String result, boolean parseChar) {
        // An empty result leaves the current elements as they are, so no standard answer shows as
        // the user's.
        if (TextUtils.isEmpty(result)) {
            return;
        }
        // setText rebuilds the elements from result, and showResult then copies each bracketed
        // value into its blank's input, so the bracket contents appear as the answers.
        setText(result, parseChar);
        showResult();
    }

    /**
     * 检测是否回答正确
     */
    public boolean checkCorrect() {
        for (Element element : elements) {
            if (element.type == Element.TYPE_CHAR) {
                if (!element.texts[0].equals(element.input)) {
                    return false;
                }
            } else if (element.type == Element.TYPE_WORD) {
                boolean hasCorrect = false;
                for (String s : element.texts) {
                    if (element.input != null && s.equals(element.input.trim())) {
                        hasCorrect = true;
                        break;
                    }
                }
                if (!hasCorrect) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rebuilds the text in the bracket format that setText parses. Plain elements get a trailing
     * space and blanks get their input in brackets. For "The", a blank holding "cat" and "sat" at
     * line end, the output is "The [cat]sat \n".
     */
    public String getInputText() {
        StringBuilder stringBuilder = new StringBuilder();
        for (Element element : elements) {
            if (element.type == Element.TYPE_NORMAL) {
                stringBuilder.append(element.texts[0]);
                stringBuilder.append(' ');
            } else {
                stringBuilder.append('[');
                stringBuilder.append(element.input != null ? element.input : "");
                stringBuilder.append("]");
            }
            if (element.isLineEnd) {
                stringBuilder.append('\n');
            }
        }
        return stringBuilder.toString();
    }

    public void setText(String text, boolean parseChar) {
        // An empty text leaves the current content and focus untouched.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        reset();
        this.text = text;
        parseText(parseChar);
    }

    private void reset() {
        this.text = null;
        elements.clear();
        focusIndex = -1;
        // Also drops every line's FlowLayout, so no views from the previous text remain.
        removeAllViews();
    }

    /**
     * 解析文本内容
     *
     * @param parseChar 中括号内只有一个字符时按单字符填空处理
     */
    private void parseText(boolean parseChar) {
        // "\r\n" yields an empty line between the two breaks. parseLine returns no elements for
        // it, so no FlowLayout is added.
        String[] split = text.trim().split("<br>|\r|\n");
        for (String line : split) {
            List<Element> lineElements = parseLine(line, parseChar);
            if (lineElements.size() > 0) {
                // Marked before inflating so getInputText can emit a newline after this line's
                // last element.
                lineElements.get(lineElements.size() - 1).isLineEnd = true;
                // elements.size() is read before addAll, so it is the global index of this line's
                // first element; the click listeners depend on that offset.
                inflateElements(lineElements, elements.size());
                elements.addAll(lineElements);
            }
        }
        // Focuses the first blank so typing can start right away. Without blanks focusIndex stays
        // -1.
        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            if (element.type != Element.TYPE_NORMAL) {
                element.setFocused(true);
                focusIndex = i;
                break;
            }
        }
    }

    private List<Element> parseLine(String line, boolean parseChar) {
        List<Element> lineElements = new ArrayList<>();
        Matcher matcher = pattern.matcher(line);
        int normal = 0;
        while (matcher.find()) {
            int start = matcher.start();
            // Text before the bracket, or between two brackets, becomes plain elements.
            if (start > normal) {
                String normalText = line.substring(normal, start);
                parseNormalContent(lineElements, normalText);
            }
            String group = matcher.group(1);
            // With parseChar, "[x]" becomes a one-character blank. Without it, or for longer
            // content, it becomes a word blank with the content as its only answer. "[]" gives a
            // word blank whose answer is "".
            if (parseChar && group.length() == 1) {
                lineElements.add(new Element(Element.TYPE_CHAR, group));
            } else if (group.contains("|")) {
                // Splits on '|' and the spaces around it to give several accepted answers, which
                // checkCorrect compares against the trimmed input.
                String[] words = group.trim().split("\\s*\\|\\s*");
                lineElements.add(new Element(Element.TYPE_WORD, words));
            } else {
                lineElements.add(new Element(Element.TYPE_WORD, group));
            }
            normal = matcher.end();
        }
        // Whatever follows the last bracket, or the whole line if there is none, is plain text.
        if (normal < line.length()) {
            String normalText = line.substring(normal);
            parseNormalContent(lineElements, normalText);
        }
        return lineElements;
    }

    private void parseNormalContent(List<Element> elements, String content) {
        String trimContent = content.trim();
        // Content that trims to at most one character, such as " , ", is kept untrimmed as one
        // element, which keeps the spacing around punctuation between blanks.
        if (trimContent.length() <= 1) {
            elements.add(new Element(Element.TYPE_NORMAL, content));
        } else {
            // Splits at each single whitespace character, so every word becomes its own element
            // and can wrap separately in the FlowLayout.
            String[] words = trimContent.split("\\s");
            boolean htmlStart = false;
            StringBuilder sb = null;
            for (String word : words) {
                boolean findPre = html_pattern_pre.matcher(word).find();
                boolean findSuf = html_pattern_suf.matcher(word).find();
                boolean groupStart = !htmlStart && findPre && !findSuf;
                // An HTML opening tag without a closing tag in the same word starts a group. Words
                // are collected until one contains a closing tag, so text like "<b>two words</b>"
                // stays one element for Html.fromHtml. If no closing tag arrives, the collected
                // words become one element at the end.
                if (groupStart) {
                    htmlStart = true;
                    sb = new StringBuilder(word);
                }
                if (htmlStart) {
                    if (!groupStart) {
                        sb.append(' ');
                        sb.append(word);
                    }
                    if (findSuf) {
                        elements.add(new Element(Element.TYPE_NORMAL, sb.toString()));
                        htmlStart = false;
                    }
                } else {
                    // Outside a group, a word is its own element; this includes a word like
                    // "<b>x</b>" that holds both tags.
                    elements.add(new Element(Element.TYPE_NORMAL, word));
                }
            }
            if (htmlStart) {
                elements.add(new Element(Element.TYPE_NORMAL, sb.toString()));
            }
        }
    }

    /**
     * 填充 element 控件
     */
    private void inflateElements(List<Element> elements, final int totalCount) {
        // One FlowLayout per line, so blanks and words wrap within a line while lines stay
        // stacked.
        FlowLayout flowLayout = new FlowLayout(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(flowLayout, layoutParams);
        for (int i = 0; i < elements.size(); i++) {
            final Element element = elements.get(i);
            InputTextView textView = new InputTextView(getContext());
            setTextView(textView, element);
            flowLayout.addView(textView);
            // position plus totalCount gives the element's index in the whole list, so a click
            // focuses the right element on any line.
            final int position = i;
            if (element.type != Element.TYPE_NORMAL) {
                textView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setFocusElement(totalCount + position);
                    }
                });
            }
        }
    }

    /**
     * Links the element to its view, so later updateText and setFocused calls reach this view.
     */
    void setTextView(InputTextView textView, Element element) {
        textView.setLayoutParams(new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        element.textView = textView;
        // Padding is in dp: 8 on tablets, 5 elsewhere. At density 2 that is 16 or 10 px.
        int padding = (int) ((isTablet ? 8 : 5) * density);
        float textSize;
        // setTextSize(float) takes sp units. OTT wins over the tablet check in both modes.
        if (newVersion) {
            textSize = isOtt ? 24 : isTablet ? 35 : 18;
        } else {
            textSize = isOtt ? 24 : isTablet ? 18 : 16;
        }

        if (element.type == Element.TYPE_WORD) {
            // The OTT width of 100 is raw pixels; the others are dp. A phone at density 2 gets 60
            // * 2 = 120 px.
            int minWidth = (int) (isOtt ? 100 : isTablet ? 80 * density : 60 * density);
            textView.setText(element.input);
            textView.setTextColor(TEXT_COLOR);
            textView.setTextSize(textSize);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(padding, padding, padding, padding);
            textView.setDrawLine(true);
            textView.setMinWidth(minWidth);
            // Only word blanks are made focusable; the yellow background in onDraw depends on the
            // view's own focus state.
            textView.setFocusable(true);
        } else if (element.type == Element.TYPE_CHAR) {
            int minWidth = (int) (isOtt ? 50 : isTablet ? 40 * density : 30 * density);
            textView.setText(element.input);
            textView.setTextColor(TEXT_COLOR);
            textView.setTextSize(textSize);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(padding, padding, padding, padding);
            textView.setDrawLine(true);
            textView.setMinWidth(minWidth);
        } else {
            // Plain text goes through Html.fromHtml, which is why parseNormalContent keeps tagged
            // words together.
            textView.setText(Html.fromHtml(element.texts[0]));
            textView.setTextColor(TEXT_COLOR);
            textView.setTextSize(textSize);
            textView.setPadding(padding / 2, padding, padding / 2, padding);
            textView.setGravity(Gravity.CENTER);
            textView.setDrawLine(false);
        }
    }

    /**
     * 聚焦下一个选项
     */
    private int focusNextElement() {
        // At the last element there is nothing after it to focus.
        if (focusIndex == elements.size() - 1) {
            return -1;
        }
        // Skips plain elements and full blanks; if none has room, focus stays where it was and -1
        // is returned.
        for (int i = focusIndex + 1; i < elements.size(); i++) {
            if (elements.get(i).canInput()) {
                setFocusElement(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * 聚焦上一个选项
     */
    private int focusPrevElement() {
        // A focusIndex of 0 or -1 has no earlier element.
        if (focusIndex <= 0) {
            return -1;
        }
        for (int i = focusIndex - 1; i >= 0; i--) {
            // Unlike the forward search, this stops at any blank, even an empty one, so delete can
            // step back over empty blanks one at a time.
            if (elements.get(i).type != Element.TYPE_NORMAL) {
                setFocusElement(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * position must be a valid index. The old element's highlight is cleared first so only one
     * blank shows as selected.
     */
    private void setFocusElement(int position) {
        if (focusIndex != -1) {
            Element focusElement = elements.get(focusIndex);
            focusElement.setFocused(false);
        }
        focusIndex = position;
        Element focusElement = elements.get(focusIndex);
        focusElement.setFocused(true);
    }

    /**
     * One piece of a parsed line. texts holds the display text for plain elements, or the accepted
     * answers for blanks, with texts[0] as the standard answer. input stays null until something
     * is typed or shown.
     */
    private static class Element {
        static final int TYPE_NORMAL = 0;
        static final int TYPE_CHAR = 1;
        static final int TYPE_WORD = 2;

        InputTextView textView;
        String input;
        int type;
        String[] texts;
        boolean isLineEnd;

        Element(int type, String[] texts) {
            this.type = type;
            this.texts = texts;
        }

        Element(int type, String text) {
            this.type = type;
            this.texts = new String[]{text};
        }

        void appendChar(char c) {
            if (TextUtils.isEmpty(input)) {
                input = String.valueOf(c);
            } else {
                input += c;
            }
            updateText();
        }

        void deleteChar() {
            // Requires non-empty input; both callers check hasInput first.
            input = input.substring(0, input.length() - 1);
            updateText();
        }

        int getLimit() {
            // A word blank takes up to its longest answer plus 3 characters. For answers "cat" and
            // "horse" the limit is 8.
            if (type == Element.TYPE_WORD) {
                int limit = 0;
                for (String text : texts) {
                    limit = Math.max(limit, text.length() + 3);
                }
                return limit;
            } else if (type == Element.TYPE_CHAR) {
                return 1;
            } else {
                return texts[0].length();
            }
        }

        boolean hasInput() {
            return !TextUtils.isEmpty(input);
        }

        boolean canInput() {
            if (type == Element.TYPE_WORD || type == Element.TYPE_CHAR) {
                // A null or empty input always has room, since a word blank's limit is at least 3
                // and a single-character blank's is 1.
                return TextUtils.isEmpty(input) || input.length() < getLimit();
            } else {
                return false;
            }
        }

        void updateText() {
            if (type == Element.TYPE_WORD || type == Element.TYPE_CHAR) {
                textView.setText(input);
            } else {
                textView.setText(texts[0]);
            }
        }

        void setFocused(boolean focused) {
            textView.setViewSelect(focused);
        }
    }

    private static class InputTextView extends AppCompatTextView {

        /**
         * lineWidth is 1.5 dp, so 3 px at density 2.
         */
        private float density;
        private float lineWidth;
        private boolean selected;
        private boolean drawLine;
        private RectF bgRect;
        private Paint paint;

        public InputTextView(Context context) {
            super(context);
            init(context);
        }

        private void init(Context context) {
            density = context.getResources().getDisplayMetrics().density;
            paint = new Paint();
            bgRect = new RectF();
            lineWidth = 1.5f * density;
        }

        public void setDrawLine(boolean drawLine) {
            this.drawLine = drawLine;
            invalidate();
        }

        public void setViewSelect(boolean selected) {
            this.selected = selected;
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The background covers the whole view and is kept in sync with its size for onDraw.
            bgRect.left = 0;
            bgRect.top = 0;
            bgRect.right = w;
            bgRect.bottom = h;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Real view focus takes precedence: a focused view gets a yellow rounded background, a
            // selected one a white background, and otherwise none is drawn.
            if (isFocused()) {
                float corner = 3 * density;
                paint.setColor(FOCUS_COLOR);
                canvas.drawRoundRect(bgRect, corner, corner, paint);
            } else if (selected) {
                float corner = 3 * density;
                paint.setColor(BG_COLOR);
                canvas.drawRoundRect(bgRect, corner, corner, paint);
            }

            if (drawLine) {
                paint.setColor(TEXT_COLOR);
                paint.setStrokeWidth(lineWidth);
                // The underline is inset by its own width at both ends and from the bottom, so the
                // stroke is not clipped at the view edges.
                canvas.drawLine(lineWidth, getHeight() - lineWidth, getWidth() - lineWidth,
                        getHeight() - lineWidth, paint);
            }

            // Called last so the text is drawn over the background and underline.
            super.onDraw(canvas);
        }
    }

}
