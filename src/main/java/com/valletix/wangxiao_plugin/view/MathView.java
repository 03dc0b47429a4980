/*
 * Turns exercise text into rows of views in which bracketed segments become answer boxes, plain
 * "n/m" fractions become read-only stacked fractions, and other text becomes wrapping text pieces.
 * setText must run first: it clears any earlier content and rebuilds it, one TagFlowLayout per
 * line. Every created view is recorded in inputViews in text order, and all later calls (typing,
 * deleting, showing results, checking, rebuilding text) walk that list. Keyboard input goes to the
 * single MathInputView holding a selected element, and setFocusElement with inputFocusChanged
 * keeps that selection to one view.
 */
package com.valletix.wangxiao_plugin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalrorix.wangxiao.util.WxUtils;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MathView extends LinearLayout {
    /**
     * BG_COLOR fills an element that is selected but lacks Android focus; FOCUS_COLOR fills one
     * that has focus.
     */
    private static final int BG_COLOR = 0xFFFFFFFF;
    private static final int FOCUS_COLOR = 0xFFFFFF00;
    /**
     * Static, so the value is shared by every MathView; text views copy it when built, while the
     * underline in onDraw reads it at each draw.
     */
    private static int TEXT_COLOR = 0xFFE94900;
    /**
     * Matches a bracketed segment whose content has no '[', ']' or backslash, capturing the
     * content; in "3+[5]=8" group 1 is "5".
     */
    private static Pattern pattern = Pattern.compile("\\[([^\\[\\\\\\]]*)\\]");
    /**
     * Digits, a slash, digits, such as "12/5"; used to find read-only fractions in plain text.
     */
    private static Pattern fraction_pattern = Pattern.compile("\\d+/\\d+");
    /**
     * An optional sign followed only by digits and dots, such as "-0.5" or "3".
     */
    private static Pattern double_pattern = Pattern.compile("^[\\-\\+]?[\\.0-9]+$");

    /**
     * Views registered by addMathInputView and addTextView across all lines, in reading order; the
     * inner elements of a MathInputView are not in it.
     */
    private List<View> inputViews = new ArrayList<>();
    private String text;
    private boolean newVersion;

    public MathView(Context context) {
        super(context);
        init(context);
    }

    public MathView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MathView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
    }

    /**
     * Null or empty text is ignored and leaves the current content in place.
     */
    public void setText(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // reset nulls the text field, so the assignment has to come after it.
        reset();
        this.text = text;
        parseText();
    }

    public void setTextColor(int textColor) {
        TEXT_COLOR = textColor;
        invalidate();
    }

    /**
     * Only text sizes of views built afterwards are affected, so this must be called before
     * setText to take effect.
     */
    public void setWxNewVersion(boolean newVersion) {
        this.newVersion = newVersion;
    }

    /**
     * Does nothing when no input has a selected element, for example when the text has no
     * brackets.
     */
    public void input(char ch) {
        MathInputView inputView = getFocusElement();
        if (inputView != null) {
            inputView.input(ch);
        }
    }

    public void delete() {
        MathInputView inputView = getFocusElement();
        if (inputView != null) {
            inputView.delete();
        }
    }

    public void showResult() {
        for (View view : inputViews) {
            if (view instanceof MathInputView) {
                ((MathInputView) view).showResult();
            }
        }
    }

    /**
     * Only editable inputs are checked, stopping at the first wrong one; with no editable inputs
     * the result is true.
     */
    public boolean checkCorrect() {
        for (View view : inputViews) {
            if (view instanceof MathInputView && ((MathInputView) view).editable
                    && !((MathInputView) view).checkCorrect()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Editable inputs are wrapped in brackets again, read-only fractions give "a/b", and text
     * pieces give their raw text; lines are joined with no separator, so "3+[5]" with 5 typed
     * yields "3+[5]".
     */
    public String getInputText() {
        StringBuilder sb = new StringBuilder();
        for (View view : inputViews) {
            if (view instanceof MathInputView && ((MathInputView) view).editable) {
                sb.append("[");
                sb.append(((MathInputView) view).getInputText());
                sb.append("]");
            } else if (view instanceof MathInputView) {
                sb.append(((MathInputView) view).getInputText());
            } else if (view instanceof InputTextView) {
                sb.append(((InputTextView) view).text);
            }
        }
        return sb.toString();
    }

    private void reset() {
        text = null;
        inputViews.clear();
        removeAllViews();
    }

    private void parseText() {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // Lines break on "<br>", CR or LF; the empty piece between "\r\n" is dropped by parseLine.
        String[] lines = text.trim().split("<br>|\r|\n");
        for (String line : lines) {
            parseLine(line);
        }
        // 第一个数学输入设置焦点
        for (View view : inputViews) {
            if (view instanceof MathInputView && ((MathInputView) view).editable) {
                ((MathInputView)view).setFocusElement(0);
                break;
            }
        }
    }

    private void parseLine(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // Views of this line only; each line gets its own flow layout so wrapping happens within a
        // line.
        List<View> lineViews = new ArrayList<>();
        Matcher m0 = pattern.matcher(text);
        int index0 = 0;
        while (m0.find()) {
            String all0 = m0.group(0);
            String exp0 = m0.group(1);
            // Searching from the end of the previous match finds the start of the current one.
            int tmp0 = text.indexOf(all0,index0);
            if (index0 < tmp0) {
                String input_tmp0 = text.substring(index0, tmp0);
                parseNormalText(lineViews,input_tmp0);
            }
            // Bracket content is always editable.
            lineViews.add(addMathInputView(exp0,true));
            index0 = tmp0 + all0.length();
        }
        if (index0 < text.length()) {
            String input_tmp0 = text.substring(index0);
            parseNormalText(lineViews,input_tmp0);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        TagFlowLayout lineLayout = new TagFlowLayout(getContext());
        addView(lineLayout,params);
        // The adapter hands back the already built views, so the views shown are the same
        // instances tracked in inputViews.
        lineLayout.setAdapter(new TagAdapter<View>(lineViews) {
            @Override
            public View getView(FlowLayout parent, int position, View view) {
                view.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                return view;
            }
        });
    }

    /**
     * Peels off the first "n/m" recursively: text before it is split, the fraction becomes a
     * read-only stacked view, and the rest is parsed again; "1/2+3/4=" gives fraction, "+",
     * fraction, "=".
     */
    private void parseNormalText(List<View> views,String text) {
        Matcher m0 = fraction_pattern.matcher(text);
        if (m0.find()) {
            String exp0 = m0.group(0);
            int tmp0 = text.indexOf(exp0);
            if (tmp0 > 0)  {
                String input_tmp0 = text.substring(0,tmp0);
                splitText(views,input_tmp0);
            }
            views.add(addMathInputView(exp0,false));
            String input_tmp0 = text.substring(tmp0 + exp0.length());
            parseNormalText(views,input_tmp0);
        } else {
            splitText(views,text);
        }
    }

    /**
     * Keeps runs of ASCII characters together and gives each other character its own view, so the
     * flow layout can wrap between them; in "ab中文c" the piece "ab" is emitted at '中', "中" at '文',
     * "文" at 'c', and "c" after the loop.
     */
    private void splitText(List<View> views, String text) {
        int index = 0;
        boolean lastIsAscII = false;
        for (int i = 0; i < text.length(); i++) {
            // '×' counts as ASCII so it stays in the same piece as the numbers around it.
            if (text.charAt(i) < 128 || text.charAt(i) == '×') {
                if (!lastIsAscII) {
                    String text_tmp = text.substring(index,i);
                    views.add(addTextView(text_tmp));
                    index = i;
                }
                lastIsAscII = true;
            } else {
                String text_tmp = text.substring(index,i);
                views.add(addTextView(text_tmp));
                index = i;
                lastIsAscII = false;
            }
        }
        if (index < text.length()) {
            String text_tmp = text.substring(index);
            views.add(addTextView(text_tmp));
        }
    }

    /**
     * Any text with '/' becomes a two-element fraction view; an editable value without '/' becomes
     * a single box; read-only text without '/' falls back to a text piece.
     */
    View addMathInputView(String text,boolean editable) {
        if (text.contains("/")) {
            MathInputView view = new MathInputView(getContext());
            view.parseFraction(text,editable);
            inputViews.add(view);
            return view;
        } else {
            if (editable) {
                MathInputView view = new MathInputView(getContext());
                view.parseNormal(text, true);
                inputViews.add(view);
                return view;
            } else {
                return addTextView(text);
            }
        }
    }

    /**
     * Text pieces are registered too so getInputText can emit them in order.
     */
    View addTextView(String text) {
        InputTextView view = new InputTextView(getContext(),newVersion);
        inputViews.add(view);
        view.initTextView(text,false);
        return view;
    }

    /**
     * Called from setFocusElement so that only the view just selected keeps a selected element,
     * which getFocusElement depends on.
     */
    void inputFocusChanged(MathInputView focusView) {
        // 清除其他view的焦点
        for (View view : inputViews) {
            if (view instanceof  MathInputView && view != focusView) {
                ((MathInputView) view).removeEditFocus();
            }
        }
    }

    /**
     * Returns the first MathInputView with any selected element, or null.
     */
    private MathInputView getFocusElement() {
        for (View view : inputViews) {
            if (view instanceof MathInputView && ((MathInputView) view).hasEditFocus()) {
                return (MathInputView)view;
            }
        }
        return null;
    }

    // 可输入的元素
    private class MathInputView extends LinearLayout {
        /**
         * False for fractions found in plain text, which are shown but never typed into or
         * checked.
         */
        private boolean editable;
        /**
         * One element for a single value, two (numerator, denominator) for a fraction; set by
         * parseFraction or parseNormal, which addMathInputView calls right after construction.
         */
        private InputTextView[] elements;

        private float density;

        public MathInputView(Context context) {
            super(context);
            init(context);
        }

        public MathInputView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public MathInputView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init(context);
        }

        private void init(Context context) {
            density = context.getResources().getDisplayMetrics().density;
            setGravity(Gravity.CENTER);
            setOrientation(VERTICAL);
        }

        /**
         * Ignored when the element is read-only or already at its length limit.
         */
        public void input(char ch) {
            int index = getFocusElement();
            if (elements[index].canInput()) {
                elements[index].appendChar(ch);
            }
        }

        public void delete() {
            int index = getFocusElement();
            if (elements[index].hasInput()) {
                elements[index].deleteChar();
            }
        }

        public void clean() {
            for (InputTextView element : elements) {
                element.input = null;
                element.updateText();
            }
        }

        /**
         * Read-only elements return their expected text, editable ones their typed text or "".
         */
        public String getInputText() {
            if (elements.length == 1) {
                return elements[0].getInput();
            }
            return elements[0].getInput() + "/" + elements[1].getInput();
        }

        /**
         * Copies the expected text into input so editable elements display the answer.
         */
        public void showResult() {
            for (InputTextView element : elements) {
                element.input = element.text;
                element.updateText();
            }
        }

        /**
         * A numeric expected value is compared as Float, so typed "0.5" matches expected "0.50";
         * other values need an exact string match. Fractions are cross-multiplied, so 2/4 is
         * accepted for 1/2 (1*4 == 2*2); typed parts are parsed as Float and truncated, and the
         * expected parts must be integer strings or Integer.valueOf throws.
         */
        public boolean checkCorrect() {
            if (elements.length == 1) {
                if (!checkInput(elements[0].input)) {
                    return false;
                }
                if (isDouble(elements[0].text)) {
                    Float a = Float.valueOf(elements[0].text);
                    Float b = Float.valueOf(elements[0].input);
                    return a.equals(b);
                } else {
                    return elements[0].text.equals(elements[0].input);
                }
            } else {
                if (!(checkInput(elements[0].input) && checkInput(elements[1].input))) {
                    return false;
                }
                int a = Integer.valueOf(elements[0].text);
                int b = Integer.valueOf(elements[1].text);
                int m = Float.valueOf(elements[0].input).intValue();
                int n = Float.valueOf(elements[1].input).intValue();
                return a * n == m * b;
            }
        }

        /**
         * Rejects empty input and a leading or trailing dot, so "5." fails.
         */
        private boolean checkInput(String input) {
            return !TextUtils.isEmpty(input) && !input.startsWith(".") && !input.endsWith(".");
        }

        /**
         * A missing denominator gives an empty expected value; the fraction bar is added between
         * numerator and denominator.
         */
        private void parseFraction(String text,boolean editable) {
            this.editable = editable;
            String[] values = text.split("/");

            elements = new InputTextView[2];
            elements[0] = addTextView();
            elements[0].initTextView(values[0],editable);
            addLineView();
            elements[1] = addTextView();
            elements[1].initTextView(values.length > 1 ? values[1] : "",editable);

            // Tapping an element selects it and, through setFocusElement, clears the selection in
            // every other input.
            if (editable) {
                elements[0].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setFocusElement(0);
                    }
                });
                elements[1].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setFocusElement(1);
                    }
                });
            }
        }

        private void parseNormal(String text,boolean editable) {
            this.editable = editable;
            elements = new InputTextView[1];
            elements[0] = addTextView();
            elements[0].initTextView(text,editable);
            if (editable) {
                elements[0].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setFocusElement(0);
                    }
                });
            }
        }

        /**
         * Elements stack vertically in this view and are not registered in inputViews.
         */
        private InputTextView addTextView() {
            InputTextView tv = new InputTextView(getContext(),newVersion);
            tv.setFocusable(true);
            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            addView(tv,layoutParams);
            return tv;
        }

        /**
         * The bar is 1.5dp high and takes the TEXT_COLOR current at creation.
         */
        private void addLineView() {
            Context context = getContext();
            View view = new View(context);
            view.setBackgroundColor(TEXT_COLOR);
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(1.5 * density));
            addView(view,params);
        }

        /**
         * Falls back to 0 when nothing is selected, so input lands in the first element.
         */
        public int getFocusElement() {
            for (int i = 0; i < elements.length;i++) {
                if (elements[i].isViewSelect()) {
                    return i;
                }
            }
            return 0;
        }

        /**
         * Selects exactly the given index, then tells MathView to clear every other input.
         */
        public void setFocusElement(int index) {
            for (int i = 0; i < elements.length;i++) {
                elements[i].setViewSelect(index == i);
            }
            inputFocusChanged(this);
        }

        public void removeEditFocus() {
            for (InputTextView view : elements) {
                view.setViewSelect(false);
            }
        }

        public boolean hasEditFocus() {
            for (InputTextView view : elements) {
                if (view.isViewSelect()) {
                    return true;
                }
            }
            return false;
        }
    }

    private static class InputTextView extends AppCompatTextView {
        static final int TYPE_NORMAL = 0;
        static final int TYPE_INPUT = 1;

        /**
         * TYPE_NORMAL shows text; TYPE_INPUT shows input.
         */
        int type; // 0 不能编辑
        /**
         * text holds the display text or the expected answer; input holds what has been typed.
         */
        String text;
        String input;
        /**
         * Separate from Android focus; onDraw reacts to both.
         */
        private boolean selected;
        private boolean drawLine;
        private int minWidth;


        private Paint paint;
        private boolean isTablet;
        private float bgRadius;
        private RectF bgRect;
        private float density;
        private float lineWidth;
        private boolean useNewVersion;


        public InputTextView(Context context, boolean useNewVersion) {
            super(context);
            this.useNewVersion = useNewVersion;
            init(context);
        }

        private void init(Context context) {
            density = context.getResources().getDisplayMetrics().density;
            bgRect = new RectF();
            paint = new Paint();
            bgRadius = 3 * density;
            isTablet = WxUtils.isTablet(context);
            // Editable boxes are at least 50dp wide on tablets and 40dp on phones, so an empty box
            // can still be tapped.
            minWidth = (int)((isTablet ? 50 : 40) * density);
            lineWidth = density * 1.5f;
        }

        void initTextView(String text,boolean editable) {
            this.type = editable ? TYPE_INPUT : TYPE_NORMAL;
            this.text = text;
            // The color is copied here, so a later setTextColor does not recolor this view's text.
            setTextColor(TEXT_COLOR);
            if (useNewVersion) {
                setTextSize(isTablet ? 35 : 18);
            } else {
                setTextSize(isTablet ? 24 : 20);
            }
            setGravity(Gravity.CENTER);
            updateText();
            if (type == TYPE_INPUT) {
                setMinWidth(minWidth);
                setDrawLine(true);
            } else {
                setDrawLine(false);
            }
        }

        /**
         * A second '.' is refused; the length limit is enforced by the caller through canInput.
         */
        void appendChar(char ch) {
            if (TextUtils.isEmpty(input)) {
                input = String.valueOf(ch);
            } else {
                if (ch == '.') {
                    // 已经输入'.'则不再输入
                    if (input.contains(".")) {
                        return;
                    }
                }
                input += ch;
            }
            updateText();
        }

        void deleteChar() {
            if (hasInput()) {
                input = input.substring(0,input.length() - 1);
                updateText();
            }
        }

        /**
         * Allows up to three characters more than the expected text; expected "12" permits 5 typed
         * characters.
         */
        int getLimit() {
            return text.length() + 3;
        }

        boolean hasInput() {
            return !TextUtils.isEmpty(input);
        }

        String getInput() {
            return type == TYPE_NORMAL ? text : hasInput() ? input : "";
        }

        boolean canInput() {
            return type != TYPE_INPUT ? false :
                    (TextUtils.isEmpty(input) || input.length() < getLimit());
        }

        void updateText() {
            // Read-only text is shown with backslashes removed; editable elements show their typed
            // input.
            setText(type == TYPE_INPUT ? input : text.replaceAll("\\\\",""));
        }

        boolean isViewSelect() {
            return selected;
        }

        public void setViewSelect(boolean selected) {
            this.selected = selected;
            invalidate();

        }

        public void setDrawLine(boolean drawLine) {
            this.drawLine = drawLine;
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            bgRect.left = 0;
            bgRect.top = 0;
            bgRect.right = w;
            bgRect.bottom = h;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (isFocused()) {
                paint.setColor(FOCUS_COLOR);
                canvas.drawRoundRect(bgRect, bgRadius, bgRadius, paint);
            } else if (selected) {
                paint.setColor(BG_COLOR);
                canvas.drawRoundRect(bgRect, bgRadius, bgRadius, paint);
            }
            if (drawLine) {
                paint.setColor(TEXT_COLOR);
                paint.setStrokeWidth(lineWidth);
                // The underline is inset by its own width from the left, right and bottom edges.
                canvas.drawLine(lineWidth, getHeight() - lineWidth, getWidth() - lineWidth, getHeight() - lineWidth, paint);
            }
            super.onDraw(canvas);
        }

    }

    /**
     * True for "3.5" or "-2", false for "1/2" or "abc".
     */
    public static boolean isDouble(String string) {
        Matcher matcher = double_pattern.matcher(string);
        return matcher.matches();
    }
}
