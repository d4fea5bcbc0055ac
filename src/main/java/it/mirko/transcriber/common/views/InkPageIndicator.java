package it.mirko.transcriber.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The dots under a ViewPager: one per page, the current one in the selected colour.
 */
public class InkPageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotRadius;
    private final float gap;
    private ViewPager viewPager;
    private int currentPage;
    private float pageOffset;

    public InkPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Radius 4 dp and gap 12 dp, in pixels.
        dotRadius = 4 * getResources().getDisplayMetrics().density;
        gap = 12 * getResources().getDisplayMetrics().density;
        selectedPaint.setColor(0xFFFFFFFF);
        unselectedPaint.setColor(0x66FFFFFF);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        // Nothing is drawn until a pager with an adapter is set.
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setSelectedColour(int colour) {
        selectedPaint.setColor(colour);
        invalidate();
    }

    public void setUnselectedColour(int colour) {
        unselectedPaint.setColor(colour);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewPager == null || viewPager.getAdapter() == null) return;
        int count = viewPager.getAdapter().getCount();
        float step = dotRadius * 2 + gap;
        // This centres the row, since count dots span count*step - gap. For example, 3 dots at
        // density 1 give step 20 and a 48 px row, so in a 100 px view the first centre is at 26 +
        // 4 = 30.
        float left = (getWidth() - (count * step - gap)) / 2f + dotRadius;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, cy, dotRadius, unselectedPaint);
        }
        // The selected dot slides as the page scrolls. Page 1 at offset 0.5 draws it halfway to
        // dot 2.
        canvas.drawCircle(left + (currentPage + pageOffset) * step, cy, dotRadius, selectedPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Scrolling alone moves the dot. onPageSelected does nothing.
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
