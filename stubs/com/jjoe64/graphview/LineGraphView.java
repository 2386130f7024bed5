// Stand-in for the chart library's line graph: it joins a series' points with lines, or marks
// each point where the series' style asks for that.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public class LineGraphView extends GraphView {
    public LineGraphView(Context context, String title) {
        super(context, title);
    }

    @Override
    protected void drawSeries(Canvas canvas, float[] points, Paint paint,
                              GraphViewSeries.GraphViewSeriesStyle style) {
        if (style.marksPoints) {
            drawPoints(canvas, points, paint);
        } else {
            for (int i = 2; i < points.length; i += 2) {
                canvas.drawLine(points[i - 2], points[i - 1], points[i], points[i + 1], paint);
            }
        }
    }
}
