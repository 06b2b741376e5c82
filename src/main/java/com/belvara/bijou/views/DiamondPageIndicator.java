/*
 * Draws one small diamond per page of the attached ViewPager's adapter, filling the current page's
 * and outlining the rest. setViewPager registers the private pagerListener on the pager and takes
 * the pager's current item; from then on that listener records each newly selected page, redraws,
 * and forwards all three callbacks to the listener set through setOnPageChangeListener. onMeasure
 * and onDraw both compute the row's width from getPageCount with the same formula, so the drawn
 * row fits the measured size and is centred in it. The page count is read from the adapter at each
 * measure and draw rather than stored.
 */
package com.belvara.bijou.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of small diamonds, one per page of a {@link ViewPager}: the current page's is filled,
 * the others are outlined. It listens to the pager itself and passes every page change on to the
 * listener given to {@link #setOnPageChangeListener}.
 */
public class DiamondPageIndicator extends View {

    private static final int SELECTED_COLOR = 0xFFD4A93C;
    private static final int UNSELECTED_COLOR = 0xFF9E9E9E;

    /**
     * Width and height of a diamond, and the gap between two, in dp.
     */
    private static final float DIAMOND_SIZE_DP = 8;
    private static final float DIAMOND_GAP_DP = 8;

    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path diamond = new Path();
    /**
     * Pixel sizes, computed once in init from the screen density; at density 2 both the diamond
     * and the gap are 16px.
     */
    private float diamondSize;
    private float diamondGap;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener onPageChangeListener;
    private int currentPage;

    /**
     * The one listener this view puts on a pager, kept in a field so setViewPager can remove the
     * same instance from the old pager.
     */
    private final ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only a selection changes which diamond is filled; the count is unchanged, so a
            // redraw is enough and no new layout is needed.
            currentPage = position;
            invalidate();
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };

    public DiamondPageIndicator(Context context) {
        super(context);
        init();
    }

    public DiamondPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        diamondSize = DIAMOND_SIZE_DP * density;
        diamondGap = DIAMOND_GAP_DP * density;

        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(SELECTED_COLOR);
        unselectedPaint.setStyle(Paint.Style.STROKE);
        // The outline is at least 1px wide; at density 0.75 the stroke becomes 1px rather than
        // 0.75px.
        unselectedPaint.setStrokeWidth(Math.max(1, density));
        unselectedPaint.setColor(UNSELECTED_COLOR);
    }

    /**
     * Shows the pages of this pager and follows its page changes. Call it after the pager has its
     * adapter.
     */
    public void setViewPager(ViewPager pager) {
        // Without this, the previous pager would keep moving the indicator and calling the
        // forwarded listener.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pagerListener);
        }
        viewPager = pager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pagerListener);
            // onPageSelected reports only later changes, so the page already shown is read here.
            currentPage = viewPager.getCurrentItem();
        }
        // The width depends on the page count, which a new pager can change.
        requestLayout();
        invalidate();
    }

    /**
     * The listener that receives the pager's page changes through this indicator.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        onPageChangeListener = listener;
    }

    /**
     * Zero when there is no pager or it has no adapter; the view is then measured as just its
     * padding and draws nothing.
     */
    private int getPageCount() {
        if (viewPager == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // There are count - 1 gaps between count diamonds; 3 pages at density 2 give 3 * 16 + 2 *
        // 16 = 80px.
        float contentWidth = count > 0 ? count * diamondSize + (count - 1) * diamondGap : 0;
        int desiredWidth = (int) Math.ceil(contentWidth) + getPaddingLeft() + getPaddingRight();
        int desiredHeight = (int) Math.ceil(diamondSize) + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps an exact size from the parent and caps the wanted size at an at-most
        // limit.
        setMeasuredDimension(resolveSize(Math.max(desiredWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(desiredHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }

        float contentWidth = count * diamondSize + (count - 1) * diamondGap;
        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Centres the row in the space inside the padding.
        float left = getPaddingLeft() + (innerWidth - contentWidth) / 2f;
        float centreY = getPaddingTop() + innerHeight / 2f;
        // Half the diagonal, kept inside the stroke of the outlined diamonds.
        float half = diamondSize / 2f - unselectedPaint.getStrokeWidth() / 2f;

        for (int i = 0; i < count; i++) {
            // Each diamond takes a slot of size plus gap; at density 2 the centres lie 8, 40, 72
            // px past left.
            float centreX = left + i * (diamondSize + diamondGap) + diamondSize / 2f;
            // A single Path is reused and reset for each diamond, so drawing allocates nothing.
            diamond.reset();
            diamond.moveTo(centreX, centreY - half);
            diamond.lineTo(centreX + half, centreY);
            diamond.lineTo(centreX, centreY + half);
            diamond.lineTo(centreX - half, centreY);
            diamond.close();
            // If currentPage is not below count, no diamond is filled.
            canvas.drawPath(diamond, i == currentPage ? selectedPaint : unselectedPaint);
        }
    }
}
