/*
 * Draws a bar filled from the left in proportion to a 0–100 progress value, in red unless setColor
 * changes the paint.
 */
package com.obreto.converter.kfive.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {

    private Paint mPaint;
    private int mWidth;
    private int mHeight;

    private int progress;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(10);
        mPaint.setColor(Color.RED);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cached for onDraw; before the first size change both are 0 and nothing visible is drawn.
        mWidth = w;
        mHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fill width is width times progress over 100, e.g. 40 on a 300-pixel view fills 120
        // pixels; the float division keeps fractions.
        canvas.drawRect(0, 0, (mWidth * progress) / 100.0f, (float) mHeight, mPaint);
        super.onDraw(canvas);
    }

    public void setProgress(int mProgress) {
        progress = mProgress;
        invalidate();
    }

    public void setColor(int color) {
        // Doesn't invalidate, so the new colour appears at the next redraw, such as after
        // setProgress.
        mPaint.setColor(color);
    }
}
