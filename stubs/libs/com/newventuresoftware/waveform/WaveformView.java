// Stand-in for the WaveformView library, which no registry reached here serves. Written from this
// app's calls only: setSamples may be called from any thread; it keeps the samples and asks for a
// redraw, and onDraw draws them as a line across the view's width, centred vertically.
package com.newventuresoftware.waveform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WaveformView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile short[] samples;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0, 150, 136));
        paint.setStrokeWidth(2f);
    }

    public void setSamples(short[] samples) {
        this.samples = samples;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        short[] data = samples;
        if (data == null || data.length < 2) return;
        float middle = getHeight() / 2f;
        float scale = middle / 32768f;
        float step = getWidth() / (float) (data.length - 1);
        for (int i = 1; i < data.length; i++) {
            canvas.drawLine((i - 1) * step, middle - data[i - 1] * scale, i * step, middle - data[i] * scale, paint);
        }
    }
}
