// Small stand-in for the HoloGraphLibrary (com.echo.holographlibrary) PieGraph, written for this project.
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/** A ring chart: each slice is an arc proportional to its share, drawn clockwise from the top. */
public class PieGraph extends View {
    private final ArrayList<PieSlice> slices = new ArrayList<PieSlice>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF outer = new RectF();
    /** Radius of the hole, out of 255 of the outer radius. */
    private int innerCircleRatio;

    public PieGraph(Context context) {
        this(context, null);
    }

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setInnerCircleRatio(int ratio) {
        innerCircleRatio = Math.max(0, Math.min(255, ratio));
        invalidate();
    }

    public ArrayList<PieSlice> getSlices() {
        return slices;
    }

    public void addSlice(PieSlice slice) {
        slices.add(slice);
        invalidate();
    }

    public void removeSlices() {
        slices.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float total = 0;
        for (PieSlice slice : slices) {
            total += slice.getValue();
        }
        if (total <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        if (radius <= 0) {
            return;
        }
        outer.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // Draw on a layer so that clearing the hole leaves the view's background visible.
        int saved = canvas.saveLayer(outer.left, outer.top, outer.right, outer.bottom, null, Canvas.ALL_SAVE_FLAG);
        float start = -90f;
        for (PieSlice slice : slices) {
            float sweep = slice.getValue() / total * 360f;
            if (sweep <= 0) {
                continue;
            }
            paint.setColor(slice.getColor());
            canvas.drawArc(outer, start, sweep, true, paint);
            start += sweep;
        }
        float hole = radius * innerCircleRatio / 255f;
        if (hole > 0) {
            canvas.drawCircle(cx, cy, hole, clearPaint);
        }
        canvas.restoreToCount(saved);
    }
}
