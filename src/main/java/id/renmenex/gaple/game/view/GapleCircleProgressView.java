/*
 * Draws a filled wedge of a circle whose size follows progress from 0 to 100. onMeasure stores the
 * height and takes half the width as the radius. onDraw turns progress into a height, then into an
 * angle through acos.
 */
package id.renmenex.gaple.game.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import id.renmenex.gaple.R;

public class GapleCircleProgressView extends View{

    private final int maxProgress = 100;
    private Paint paint;
    private RectF arcBounds;
    private int progress = 0;
    private int viewHeight = 0;
    private float radius = 0;

    public GapleCircleProgressView(Context context) {
        this(context, null, 0);
    }

    public GapleCircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GapleCircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.gaple_color_1));
        paint.setAntiAlias(true);

        arcBounds = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float angle = progress / (float) maxProgress * viewHeight;
        // Converts to degrees: with radius 100, a height of 0 gives 180, 100 gives 90 and 200
        // gives 0; the acos input stays within -1 to 1 only while the height is at most the width.
        angle = (float) (Math.acos((angle - radius) / radius) * 180 / Math.PI);
        // The gap of 2·angle is centred on the top, so 90 draws the bottom half, 180 draws nothing
        // and 0 draws the full circle.
        canvas.drawArc(arcBounds, 270 + angle, 360 - (angle * 2), true, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        viewHeight = height;
        radius = width / 2f;

        arcBounds.set(0, 0, width, height);
        setMeasuredDimension(width, height);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Only the upper bound is clamped; invalidate schedules a redraw.
        if (this.progress >= maxProgress) this.progress = maxProgress;
        invalidate();
    }
}
