/*
 * Draws a grid of square cells, each showing an image or a default, center-cropped into the cell,
 * with an optional cover on top, an optional translucent mask and an optional animated surrounding
 * line. The constructor reads layout attributes and sizes the per-cell arrays through init.
 * onMeasure then derives the cell size and gaps from the available width. onDraw and the tap
 * handler both rebuild each cell's rectangle from those values with the same formula. The show,
 * hide and reset methods update the per-index arrays and post a redraw, and a single tap inside a
 * cell reports that cell's index to the click callback.
 */
package com.valletix.wangxiao_base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class HeadGridView extends View {

    /**
     * Horizontal gap in pixels, set in onMeasure as itemSize * h_space_percent; it keeps its
     * previous value (initially 0) when the percent is not positive.
     */
    private float h_space;
    private float h_space_percent, v_space_percent;
    private float v_space;
    private float coverBorderPercent;
    /**
     * Border inset in pixels, itemSize * coverBorderPercent; it shrinks images in covered cells
     * and sets the surround line width.
     */
    private float coverBorderSize;
    /**
     * Side length of every square cell, computed in onMeasure; it stays 0 until the first measure
     * with a positive width.
     */
    private float itemSize;

    /**
     * ARGB white at half alpha, painted over a cell whose mask flag is set.
     */
    private int maskColor = 0x80FFFFFF;
    /**
     * One helper per index; null means no line is drawn for that cell.
     */
    private SurroundLineHelper[] surroundLines;
    /**
     * Handed to each helper that showSurroundLine creates, so configSurroundLine should run before
     * the lines are shown.
     */
    private SurroundLineHelper.SurroundLineConfig surroundLineConfig = new SurroundLineHelper.SurroundLineConfig();

    public HeadGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.HeadGridView);
        h_space_percent = ta.getFloat(R.styleable.HeadGridView_hv_h_space_percent, 0.1f);
        // The vertical gap defaults to the horizontal one when the attribute is absent.
        v_space_percent = ta.getFloat(R.styleable.HeadGridView_hv_v_space_percent, h_space_percent);
        coverBorderPercent = ta.getFloat(R.styleable.HeadGridView_hv_cover_border_percent, 0.05f);

        columns = ta.getInteger(R.styleable.HeadGridView_hv_colums, 5);
        // The item count defaults to the column count, which gives a single full row.
        size = ta.getInteger(R.styleable.HeadGridView_hv_size, columns);
        revert = ta.getBoolean(R.styleable.HeadGridView_hv_revert, false);

        // A resource id of 0 means the attribute is absent; the matching default drawable then
        // stays null.
        int def_id = ta.getResourceId(R.styleable.HeadGridView_hv_default_res, 0);
        int cover_id = ta.getResourceId(R.styleable.HeadGridView_hv_cover_res, 0);
        ta.recycle();

        if (def_id != 0) {
            itemDefault = context.getResources().getDrawable(def_id);
        }

        if (cover_id != 0) {
            itemCoverDefault = context.getResources().getDrawable(cover_id);
        }
        // Must run after columns and size are read, because it derives the row count and the array
        // lengths from them.
        init();

        // Field initializers run before the constructor body, so gestureListener is already
        // assigned here.
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown keeps the detector tracking the gesture, so it can later
            // report onSingleTapUp.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (clickCallback == null) {
                return true;
            }

            float left, right, top, bottom;
            // Uses the same geometry as onDraw. With 5 columns, itemSize 100, gaps of 10 and no
            // padding, index 7 is column 2 and row 1, giving left 220 and top 110.
            for (int i = 0; i < size; i++) {
                if (revert) {
                    // In reverted mode, columns count leftward from the right padding edge.
                    right = getWidth() - getPaddingRight() - i % columns * (itemSize + h_space);
                    left = right - itemSize;
                } else {
                    left = i % columns * (itemSize + h_space) + getPaddingLeft();
                    right = left + itemSize;
                }
                top = i / columns * (itemSize + v_space) + getPaddingTop();
                bottom = top + itemSize;
                // The comparisons are strict, so a tap on an edge or in a gap hits no cell, and
                // the first matching index wins.
                if (left < e.getX()
                        && right > e.getX()
                        && top < e.getY()
                        && bottom > e.getY()) {
                    clickCallback.onClicked(i);
                    return true;
                }
            }
            return true;
        };
    };

    private void init() {
        // Rounds up, so 7 items in 5 columns make 2 rows. All four arrays are reallocated, which
        // discards every image, cover, mask and line.
        rows = (size - 1) / columns + 1;
        items = new Drawable[size];
        itemMasks = new boolean[size];
        itemCovers = new Drawable[size];

        surroundLines = new SurroundLineHelper[size];

    }

    private Drawable itemDefault;
    private Drawable[] items;
    private boolean[] itemMasks;

    private boolean revert;

    private Drawable itemCoverDefault;
    private Drawable[] itemCovers;

    private int rows;
    private int columns;

    private int size;

    private GestureDetector gestureDetector;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int wo = width - getPaddingLeft() - getPaddingRight();

        if (wo > 0) {
            // The width is split into columns cells and columns-1 gaps, each gap h_space_percent
            // of a cell. For example, 540 / (5 + 4 * 0.1) = 100, so h_space is 10.
            itemSize = wo / (columns + (columns - 1) * h_space_percent);
            if (h_space_percent > 0) {
                h_space = itemSize * h_space_percent;
            }
            if (v_space_percent > 0) {
                v_space = itemSize * v_space_percent;
            }
            // TODO: 只支持高度=宽度的structure
            float height = rows * (itemSize) + (rows - 1) * v_space + getPaddingTop() + getPaddingBottom();
            // Two rows with itemSize 100 and v_space 10 give 210 plus vertical padding; the height
            // spec is ignored.
            coverBorderSize = itemSize * coverBorderPercent;
            setMeasuredDimension(width, (int) height);
        } else {
            // A width of 0 falls back to default measuring and leaves the previous itemSize and
            // gaps in place.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left, right, top, bottom;

        boolean anyLineNeedInvalidate = false;

        for (int i = 0; i < size; i++) {
            if (revert) {
                right = getWidth() - getPaddingRight() - i % columns * (itemSize + h_space);
                left = right - itemSize;
            } else {
                left = i % columns * (itemSize + h_space) + getPaddingLeft();
                right = left + itemSize;
            }
            top = i / columns * (itemSize + v_space) + getPaddingTop();
            bottom = top + itemSize;

            Drawable drawable = items[i];
            Drawable cover = itemCovers[i];

            // Empty entries fall back to the XML defaults, so a cell can show a default image
            // under a default cover.
            if (drawable == null) {
                drawable = itemDefault;
            }
            if (cover == null) {
                cover = itemCoverDefault;
            }

            if (cover != null) {
                //draw image center-crop inside the border
                if (drawable != null) {
                    // With a cover, the image is inset by the border so the cover's frame shows
                    // around it.
                    drawItem(canvas, drawable, itemMasks[i], left, top, right, bottom, true);
                }

                //draw cover
                cover.setBounds((int) left, (int) top, (int) right, (int) bottom);
                cover.draw(canvas);
            } else {
                //draw image center-crop without border
                if (drawable != null) {
                    drawItem(canvas, drawable, itemMasks[i], left, top, right, bottom, false);
                }
            }

            SurroundLineHelper surroundLine = surroundLines[i];
            if (surroundLine != null) {
                // Width and length are reapplied every frame because a later measure may change
                // itemSize.
                surroundLine.setLineWidth(coverBorderSize);
                surroundLine.setLineLength(itemSize);
                surroundLine.onDraw(canvas, left, top, itemSize, itemSize);
                anyLineNeedInvalidate = (surroundLine.isNeedInvalidate() ? true : anyLineNeedInvalidate);
            }
        }
        // If any helper still needs frames, one invalidate schedules the next pass, and animation
        // continues until every helper stops asking.
        if (anyLineNeedInvalidate) {
            invalidate();
        }
    }

    /**
     * Center-crops by enlarging the drawable's bounds so its shorter side fills the cell, or the
     * area inside the border when cb is true, letting the longer side overflow equally on both
     * sides before clipping. For example, a 100x200 image in a 100 cell without a border gets hd
     * 2, margin 50, and bounds 50 above and below the cell.
     */
    private void drawItem(Canvas canvas, Drawable drawable, boolean mask, float left, float top, float right, float bottom, boolean cb) {
        int bw = drawable.getIntrinsicWidth();
        int bh = drawable.getIntrinsicHeight();
        int clipLeft, clipTop, clipRight, clipBottom;
        if (cb) { //draw center-crop inside the border
            clipLeft = (int) (left + coverBorderSize);
            clipTop = (int) (top + coverBorderSize);
            clipRight = (int) (right - coverBorderSize);
            clipBottom = (int) (bottom - coverBorderSize);

            if (bw > bh) { //用高度1:1铺满上下区域
                float hd = (float) bw / (float) bh;
                // The overflow is computed against the cell inside the border inset, e.g. a
                // 200x100 image in a 100 cell with a border of 5 gives hd 2 and margin 45 on each
                // side.
                float margin = (hd - 1) * (itemSize - 2 * coverBorderSize) / 2;

                left = left - margin + (coverBorderSize);
                top = top + (coverBorderSize);
                right = right + margin - (coverBorderSize);
                bottom = bottom - (coverBorderSize);
            } else {
                float hd = (float) bh / (float) bw;
                float margin = (hd - 1) * (itemSize - 2 * coverBorderSize) / 2;

                left = left + (coverBorderSize);
                top = top - margin + (coverBorderSize);
                right = right - (coverBorderSize);
                bottom = bottom + margin - (coverBorderSize);
            }

        } else { //draw center-crop without border
            clipLeft = (int) left;
            clipTop = (int) top;
            clipRight = (int) right;
            clipBottom = (int) bottom;
            if (bw > bh) { //用高度1:1铺满上下区域
                float hd = (float) bw / (float) bh;
                float margin = (hd - 1) * itemSize / 2;

                left = left - margin;
                top = top;
                right = right + margin;
                bottom = bottom;
            } else {
                float hd = (float) bh / (float) bw;
                float margin = (hd - 1) * itemSize / 2;

                left = left;
                top = top - margin;
                right = right;
                bottom = bottom + margin;
            }


        }
        drawable.setBounds((int) left, (int) top, (int) right, (int) bottom);


        // clip to the item cell so the overflowing part of the image is cut off
        canvas.save();
        canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom);
        // Drawing a recycled bitmap raises an exception in Android, so such bitmaps are skipped
        // while the mask is still painted.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) drawable;
            if (bd.getBitmap() != null && !bd.getBitmap().isRecycled()) {
                drawable.draw(canvas);
            }
        } else {
            drawable.draw(canvas);
        }
        // Painted while the clip is active, so only this cell is tinted.
        if (mask)
            canvas.drawColor(maskColor);

        // Restoring removes the clip before the next cell is drawn.
        canvas.restore();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * init clears all per-cell content, and requestLayout is needed because the row count and
     * height can change.
     */
    public void setSize(int size) {
        this.size = size;
        init();
        requestLayout();
    }


    public void showImageAtIndex(int index, Drawable drawable, boolean mask) {
        if (index >= size) {
            return;
        }

        // An identical drawable, or a BitmapDrawable wrapping the same bitmap, with an unchanged
        // mask skips the redraw.
        if (items[index] == drawable && itemMasks[index] == mask) {
            return;
        }
        if (drawable instanceof BitmapDrawable
                && items[index] instanceof BitmapDrawable
                && ((BitmapDrawable) drawable).getBitmap() == ((BitmapDrawable) items[index]).getBitmap()
                && itemMasks[index] == mask) {
            return;
        }
        items[index] = drawable;
        itemMasks[index] = mask;

        // postInvalidate works from threads other than the UI thread.
        postInvalidate();
    }

    /**
     * A resource id of 0 clears the cell, so onDraw falls back to the default image.
     */
    public void showImageAtIndex(int index, int imgRes) {
        Drawable drawable = null;
        if (imgRes == 0) {
            drawable = null;
        } else {
            drawable = getContext().getResources().getDrawable(imgRes);
        }
        showImageAtIndex(index, drawable);
    }

    public void showImageAtIndex(int index, Drawable drawable) {
        showImageAtIndex(index, drawable, false);
    }

    public void showCornerViewAtIndex(int index, Drawable drawable) {
        if (index >= size) {
            return;
        }
        // Same no-change checks as for images, with no mask involved.
        if (itemCovers[index] == drawable) {
            return;
        }
        if (drawable instanceof BitmapDrawable
                && itemCovers[index] instanceof BitmapDrawable
                && ((BitmapDrawable) drawable).getBitmap() == ((BitmapDrawable) itemCovers[index]).getBitmap()) {
            return;
        }

        itemCovers[index] = drawable;

        postInvalidate();
    }

    public void showCornerViewAtIndex(int index, int imgRes) {
        Drawable drawable = null;
        if (imgRes == 0) {
            drawable = null;
        } else {
            drawable = getContext().getResources().getDrawable(imgRes);
        }
        showCornerViewAtIndex(index, drawable);
    }

    public void configSurroundLine(int startColor, int endColor, int circleCount, int animSpeed, int start, boolean clockwise){
        surroundLineConfig.setAnimSpeed(animSpeed);
        surroundLineConfig.setLineColor(startColor, endColor);
        surroundLineConfig.setCircleCount(circleCount);
        surroundLineConfig.setClockWise(clockwise);
        surroundLineConfig.setStart(start);
    }

    public void showSurroundLine(int index) {
        if (index >= size) {
            return;
        }

        // An existing helper has reset called on it instead of being replaced.
        if (surroundLines[index] == null) {
            surroundLines[index] = new SurroundLineHelper(surroundLineConfig);
        } else {
            surroundLines[index].reset();
        }

        postInvalidate();
    }

    public void hideSurroundLine(int index) {
        if (index >= size) {
            return;
        }

        // Setting null removes the line; onDraw then skips this cell.
        surroundLines[index] = null;
        postInvalidate();
    }

    public void resetAllImages() {
        // Masks, covers and lines are left untouched.
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        postInvalidate();
    }

    public void resetAllCovers() {
        for (int i = 0; i < size; i++) {
            itemCovers[i] = null;
        }
        postInvalidate();
    }

    /**
     * Clears all four per-cell states, returning every cell to the XML defaults.
     */
    public void resetAllViews() {
        for (int i = 0; i < size; i++) {
            items[i] = null;
            itemCovers[i] = null;
            itemMasks[i] = false;
            surroundLines[i] = null;
        }
        postInvalidate();
    }

    public int getSize() {
        return size;
    }

    public interface ItemClickCallback {
        void onClicked(int index);
    }

    private ItemClickCallback clickCallback;


    public void setClickCallback(ItemClickCallback callback) {
        this.clickCallback = callback;
    }

}
