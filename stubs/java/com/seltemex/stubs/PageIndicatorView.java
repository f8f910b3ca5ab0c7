/*
 * Stand-in for the intro screen's page-indicator view (layout id piv_intro in activity_intro; the
 * library it came from is not known and none is served here). Only what IntroActivity calls:
 * setViewPager(ViewPager) and setCount(int). It draws `count` dots in a centred row and highlights
 * the dot of the pager's current page, following page changes. Only standard android:
 * attributes are read from the layout (no custom ones).
 */
package com.seltemex.stubs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class PageIndicatorView extends View {

    private static final int UNSELECTED_COLOR = 0xFFD6D6D6;

    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;

    private int count;
    private int selection;
    @Nullable private ViewPager viewPager;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            setSelection(position);
        }
    };

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        radius = 4f * density;
        spacing = 10f * density;
        unselectedPaint.setStyle(Paint.Style.FILL);
        unselectedPaint.setColor(UNSELECTED_COLOR);
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(themeAccentColor(context));
    }

    /** The theme's accent colour (android:colorAccent), dark grey when the theme has none. */
    private static int themeAccentColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        try {
            return a.getColor(0, Color.DKGRAY);
        } finally {
            a.recycle();
        }
    }

    /**
     * Follows {@code pager}: the highlighted dot is its current page and moves with each page change.
     * The dot count starts as the pager adapter's count; setCount overrides it.
     */
    public void setViewPager(@Nullable ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        viewPager = pager;
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(pageChangeListener);
        PagerAdapter adapter = pager.getAdapter();
        if (adapter != null) {
            setCountInternal(adapter.getCount());
        }
        setSelection(pager.getCurrentItem());
    }

    public void setCount(int count) {
        setCountInternal(count);
        if (viewPager != null) {
            setSelection(viewPager.getCurrentItem());
        }
    }

    private void setCountInternal(int newCount) {
        newCount = Math.max(0, newCount);
        if (newCount != count) {
            count = newCount;
            requestLayout();
            invalidate();
        }
    }

    private void setSelection(int position) {
        if (position != selection) {
            selection = position;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + count * 2 * radius + Math.max(0, count - 1) * spacing);
        int desiredHeight = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius);
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        if (count <= 0) {
            return;
        }
        float rowWidth = count * 2 * radius + (count - 1) * spacing;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float x = getPaddingLeft() + (contentWidth - rowWidth) / 2f + radius;
        float y = getPaddingTop() + contentHeight / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x, y, radius, i == selection ? selectedPaint : unselectedPaint);
            x += 2 * radius + spacing;
        }
    }
}
