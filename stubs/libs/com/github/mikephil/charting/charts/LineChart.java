// Stand-in for MPAndroidChart's LineChart, which no registry reached here serves. Written from this
// app's calls only: it draws each data set as a line through its entries, scaled to the x and y
// range of all the data, on the view's background colour, with circles and value labels where a
// set enables them. It does not zoom or drag; the touch settings are accepted and not used.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;
import java.util.Locale;

public class LineChart extends View {
    private static final float PADDING = 24f;

    private final Description description = new Description();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts true here, while the library's charts start with no grid background.
     */
    private boolean drawGridBackground = true;
    private boolean drawBorders;
    private LineData data;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() { return description; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public XAxis getXAxis() { return xAxis; }
    public LineData getData() { return data; }

    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }
    public void setDrawBorders(boolean enabled) { drawBorders = enabled; }
    public void setTouchEnabled(boolean enabled) { }
    public void setDragEnabled(boolean enabled) { }
    public void setScaleEnabled(boolean enabled) { }
    public void setPinchZoom(boolean enabled) { }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = PADDING, top = PADDING;
        float right = getWidth() - PADDING, bottom = getHeight() - PADDING;
        paint.setStyle(Paint.Style.FILL);
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.DKGRAY);
        if (drawBorders) canvas.drawRect(left, top, right, bottom, paint);
        if (axisLeft.isDrawAxisLineEnabled()) canvas.drawLine(left, top, left, bottom, paint);
        if (axisRight.isDrawAxisLineEnabled()) canvas.drawLine(right, top, right, bottom, paint);
        if (xAxis.isDrawAxisLineEnabled()) {
            float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? bottom : top;
            canvas.drawLine(left, y, right, y, paint);
        }
        float[] range = data == null ? null : data.getRange();
        if (range == null) return;
        float xSpan = Math.max(range[1] - range[0], 1e-6f);
        float ySpan = Math.max(range[3] - range[2], 1e-6f);
        for (ILineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getEntries();
            float[] px = new float[entries.size()];
            float[] py = new float[entries.size()];
            Path path = new Path();
            for (int i = 0; i < px.length; i++) {
                px[i] = left + (entries.get(i).getX() - range[0]) / xSpan * (right - left);
                py[i] = bottom - (entries.get(i).getY() - range[2]) / ySpan * (bottom - top);
                if (i == 0) {
                    path.moveTo(px[i], py[i]);
                } else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    float mid = (px[i - 1] + px[i]) / 2;
                    path.cubicTo(mid, py[i - 1], mid, py[i], px[i], py[i]);
                } else {
                    path.lineTo(px[i], py[i]);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < px.length; i++) {
                if (set.isDrawCirclesEnabled()) {
                    // The hole radius serves as the circle's radius here, and half of it as the
                    // hole's. The library draws the circle with getCircleRadius and the hole with
                    // getCircleHoleRadius.
                    float radius = set.getCircleHoleRadius();
                    paint.setColor(set.getCircleColor());
                    canvas.drawCircle(px[i], py[i], radius, paint);
                    if (set.isDrawCircleHoleEnabled()) {
                        paint.setColor(set.getCircleHoleColor());
                        canvas.drawCircle(px[i], py[i], radius / 2, paint);
                    }
                }
                if (set.isDrawValuesEnabled()) {
                    paint.setColor(set.getValueTextColor());
                    paint.setTextSize(set.getValueTextSize());
                    canvas.drawText(String.format(Locale.US, "%.1f", entries.get(i).getY()),
                            px[i], py[i] - set.getValueTextSize() / 2, paint);
                }
            }
        }
    }
}
